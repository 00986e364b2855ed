/*
 * Posts a string body with headers and returns the reply body for a 2xx status, or null for any
 * other status; I/O failures are thrown. The static clientType is read on each send: OkHttp goes
 * through a single lazily built shared client, and every other type goes through
 * HttpURLConnection. An endpoint, when given, replaces the scheme, host and port of the request
 * URL.
 */
package com.normerix.stream.rapid;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client of the SDK's requests. The client type is chosen by RapidAgentSDK.setHttpClientType
 * and read on every send; PCT's library is not part of the SDK, so PCT sends as Default.
 */
public class HttpTransport {
    private static final String TAG = "HttpTransport";

    /**
     * Only OkHttp changes the path taken in send; PCT and Default both use HttpURLConnection.
     */
    public enum ClientType {Default, OkHttp, PCT}

    /**
     * Volatile, so a type set from another thread is used by the next send.
     */
    public static volatile ClientType clientType = ClientType.Default;

    public static class Config {
        public int connectTimeoutMs = 10000;
        public int readTimeoutMs = 10000;
    }

    public static final Config sharedConfig = new Config();

    /**
     * Built on the first OkHttp send, under the class lock, with that transport's timeouts; later
     * transports with other timeouts still share this client.
     */
    private static OkHttpClient okHttpClient;

    public final Config config;
    /** scheme and authority that replace those of a request's URL, or null to keep them */
    public String primaryEndpoint;
    public String fallbackEndpoint;

    public HttpTransport(Config config) {
        this.config = config;
    }

    /**
     * Posts body to path (a full URL) through endpoint when one is given. Returns the reply body of
     * a 2xx answer, null for any other status; throws when the server can't be reached.
     */
    public String send(String endpoint, String path, Map<String, String> headers, String body) throws IOException {
        URL url = new URL(path);
        if (endpoint != null && !endpoint.isEmpty()) {
            // getFile is the path plus the query, so only the endpoint's scheme, host and port are
            // kept. Because the file starts with a slash, the endpoint's own path is dropped; a
            // request for /cfg?v=2 keeps /cfg?v=2.
            url = new URL(new URL(endpoint), url.getFile());
        }
        // Read once, so the log line and the dispatch use the same type even if it changes
        // meanwhile.
        ClientType type = clientType;
        Log.d(TAG, "send " + type + " " + url);
        return type == ClientType.OkHttp ? sendOkHttp(url, headers, body) : sendDefault(url, headers, body);
    }

    private String sendDefault(URL url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(config.connectTimeoutMs);
            connection.setReadTimeout(config.readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Null values are skipped, so optional headers can be left as null.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division checks the class: 204 passes, while 301 and 404 return null.
            if (code / 100 != 2) {
                Log.w(TAG, "http status " + code + " from " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop; an empty body
                // gives "".
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs even when writing or reading throws.
            connection.disconnect();
        }
    }

    private String sendOkHttp(URL url, Map<String, String> headers, String body) throws IOException {
        synchronized (HttpTransport.class) {
            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(config.connectTimeoutMs, TimeUnit.MILLISECONDS)
                        .readTimeout(config.readTimeoutMs, TimeUnit.MILLISECONDS)
                        .build();
            }
        }
        String contentType = headers.get("Content-Type");
        Request.Builder request = new Request.Builder().url(url)
                .post(RequestBody.create(body, contentType == null ? null : MediaType.parse(contentType)));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = okHttpClient.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "http status " + response.code() + " from " + url);
                return null;
            }
            return response.body() == null ? null : response.body().string();
        }
    }
}
