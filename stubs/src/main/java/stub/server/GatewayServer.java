/*
 * Stands in for the config gateway and the metric servers that the SDK talks to (they are not part
 * of this project). A small JDK HttpServer on 127.0.0.1:
 *
 * - POST /rapid/gateway/request/v1 and /rapid/gateway/update/v1: the form ApiClient posts
 *   (m = Base64 AES cipher of the JSON payload, s = Base64 HmacSHA1 over the m text keyed by the
 *   vno's secret key, t = vno token, v = 1; header Authorization = user token). Answers
 *   {"code":0,"msg":"success","result":<AES cipher of the config>}, or without result on update
 *   when the payload's checksum equals the current one. Errors: 401 unknown vno token or vno id
 *   mismatch, 403 signature mismatch or decrypt fail, 400 user token expired, 500 bad config file.
 * - POST /rapid/metric/v1: a JSON array of record objects; every record is kept.
 *
 * The config file (UTF-8) is the config result without "checksum" and "vnoId", read fresh on every
 * request; each "${host}" in its text becomes "127.0.0.1:<port>" and checksum is the hex SHA-1 of
 * that text. ConfigParser reads the nested values with getString, which gives their JSON text:
 * {
 *   "turbos": {"live": [{"serverAddr": "..", "serverId": ".."}], "catchup": [..], "vod": [..]},
 *   "liveServerAddr": {"defaultPrt": [{"serverAddr": "..", "serverId": ".."}], "tracker": [..]},
 *   "vodServerAddr": {...},
 *   "catchupServerAddr": {...},
 *   "sdkCfg": {...},
 *   "playerCfg": {...},
 *   "engineCfg": {"secret_key": "..."}
 * }
 */
package stub.server;

import com.stream.prt.utils.AESSecurityPrt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayServer {
    private static final String REQUEST_PATH = "/rapid/gateway/request/v1";
    private static final String UPDATE_PATH = "/rapid/gateway/update/v1";
    private static final String METRIC_PATH = "/rapid/metric/v1";

    private final int requestedPort;
    private final File configFile;
    // vno token -> {vno id, secret key}
    private final Map<String, String[]> vnos = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> userTokens = Collections.synchronizedSet(new HashSet<>());
    private final List<JSONObject> payloads = new ArrayList<>();
    private final List<String> userAgents = new ArrayList<>();
    private final List<JSONObject> metricRecords = new ArrayList<>();
    private int metricBatches;
    private HttpServer server;
    private ExecutorService executor;

    public GatewayServer(int port, File configFile) {
        this.requestedPort = port;
        this.configFile = configFile;
    }

    public GatewayServer addVno(String vnoToken, String vnoId, String secretKey) {
        vnos.put(vnoToken, new String[]{vnoId, secretKey});
        return this;
    }

    public void acceptUserToken(String token) {
        userTokens.add(token);
    }

    public void revokeUserToken(String token) {
        userTokens.remove(token);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized List<JSONObject> payloads() {
        return new ArrayList<>(payloads);
    }

    public synchronized List<String> userAgents() {
        return new ArrayList<>(userAgents);
    }

    public synchronized List<JSONObject> metricRecords() {
        return new ArrayList<>(metricRecords);
    }

    public synchronized int metricBatchCount() {
        return metricBatches;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            if (post && (REQUEST_PATH.equals(path) || UPDATE_PATH.equals(path))) {
                synchronized (this) {
                    userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                }
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                reply(exchange, 200, gateway(UPDATE_PATH.equals(path), body, auth).toString());
            } else if (post && METRIC_PATH.equals(path)) {
                reply(exchange, 200, metric(body));
            } else {
                reply(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(exchange, 500, "{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
            } catch (IOException ignored) {
                // the answer was already under way
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject gateway(boolean update, String body, String auth) throws Exception {
        Map<String, String> form = parseForm(body);
        String[] vno = form.get("t") == null ? null : vnos.get(form.get("t"));
        if (vno == null) {
            return error(401, "unknown vno token");
        }
        String vnoId = vno[0];
        String secretKey = vno[1];
        String m = form.get("m");
        if (m == null || !hmac(secretKey, m).equals(form.get("s"))) {
            return error(403, "signature mismatch");
        }
        JSONObject payload;
        try {
            payload = new JSONObject(AESSecurityPrt.decryptFromBase64(secretKey, m));
        } catch (Exception e) {
            return error(403, "decrypt fail");
        }
        if (!vnoId.equals(payload.optString("vnoId", null))) {
            return error(401, "vno id mismatch");
        }
        if (auth == null || !userTokens.contains(auth)) {
            return error(400, "user token expired");
        }
        synchronized (this) {
            payloads.add(payload);
        }

        JSONObject config;
        String checksum;
        try {
            String text = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)
                    .replace("${host}", "127.0.0.1:" + getPort());
            checksum = sha1Hex(text);
            config = new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, "config file unreadable");
        }
        config.put("checksum", checksum);
        config.put("vnoId", vnoId);

        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("msg", "success");
        if (update && checksum.equals(payload.optString("checksum", null))) {
            return answer;
        }
        answer.put("result", AESSecurityPrt.encryptToBase64(secretKey,
                config.toString().getBytes(StandardCharsets.UTF_8)));
        return answer;
    }

    private String metric(String body) {
        JSONArray array;
        try {
            array = new JSONArray(body.trim());
        } catch (Exception e) {
            return "{\"code\":400,\"msg\":\"bad metric batch\"}";
        }
        List<JSONObject> records = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i);
            if (record == null) {
                continue;
            }
            records.add(record);
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(record.optString("event", "?"));
        }
        int n;
        synchronized (this) {
            metricRecords.addAll(records);
            n = ++metricBatches;
        }
        System.out.println("metric batch " + n + ": " + records.size() + " records: " + names);
        return "{\"code\":0}";
    }

    private static JSONObject error(int code, String msg) throws Exception {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        return json;
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha1Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
