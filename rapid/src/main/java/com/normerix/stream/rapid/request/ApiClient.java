/*
 * Sends encrypted, signed form requests and returns the decoded reply. buildPayload assembles a
 * JSON body, which postSigned encrypts with AppInfo.secretKey, tags with an HMAC-SHA1, and posts
 * through the shared HttpClientHolder transport, trying the fallback endpoint when the primary
 * gives nothing. The reply's "result" field is decrypted in place before the JSON is returned as a
 * string. AppInfo's secretKey, vnoToken and userToken must be set before postSigned runs.
 */
package com.normerix.stream.rapid.request;

import android.text.TextUtils;
import android.util.Base64;

import com.normerix.stream.rapid.AppInfo;
import com.normerix.stream.rapid.HttpTransport;
import com.stream.prt.utils.AESSecurityPrt;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    public static String baseUrl;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    public static volatile ApiClient instance;

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }
    /**
     * 构造请求体
     */
    public static String buildPayload(String vnoId, String uid, String tag, String deviceId,
                                      String brand, String model, String cpuInfo, String appName,
                                      int sdkVersion, int playerVersion, int engineVersion, int systemVersion, String checksum) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vnoId", vnoId);
        json.put("uid", uid);
        json.put("tag", tag);
        json.put("deviceId", deviceId);
        json.put("brand", brand);
        json.put("model", model);
        json.put("cpuInfo", cpuInfo);
        json.put("appName", appName);
        // Version numbers go out as JSON strings, e.g. 3 becomes "3", not numbers.
        json.put("sdkVersion", String.valueOf(sdkVersion));
        json.put("playerVersion", String.valueOf(playerVersion));
        json.put("engineVersion", String.valueOf(engineVersion));
        json.put("systemVersion", String.valueOf(systemVersion));
        // The checksum key is omitted entirely when checksum is null or empty.
        if (!TextUtils.isEmpty(checksum)) {
            json.put("checksum", checksum);
        }
        return json.toString();
    }

    /**
     * Encrypts the payload with AppInfo.secretKey, signs it with HMAC-SHA1 under the same key, and
     * posts it as a form. Returns null when the reply is empty or cannot be parsed or decrypted.
     */
    public final String postSigned(String path, String payload) throws IOException {
        final String key = AppInfo.secretKey;
        final String encrypt = AESSecurityPrt.encryptToBase64(key, payload.getBytes());

        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        String hmacBase64 = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            // The HMAC covers the Base64 ciphertext text, not the plaintext payload.
            byte[] hmacBytes = mac.doFinal(encrypt.getBytes());
            hmacBase64 = Base64.encodeToString(hmacBytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        String t = AppInfo.vnoToken;
        String version = "1";

        // Each field is URL-encoded because Base64 output can contain '+', '/' and '=', which a
        // form body would otherwise mangle.
        String postData = String.format("m=%s&s=%s&t=%s&v=%s",
                URLEncoder.encode(encrypt, "UTF-8"),
                URLEncoder.encode(hmacBase64, "UTF-8"),
                URLEncoder.encode(t, "UTF-8"),
                URLEncoder.encode(version, "UTF-8"));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Authorization", AppInfo.userToken);

        String result = null;

        HttpTransport httpClient = HttpClientHolder.client;

        IOException primaryError = null;
        try {
            result = httpClient.send(httpClient.primaryEndpoint, path, headers, postData);
        } catch (IOException primary) {
            primaryError = primary;
        }
        // Retry through the fallback endpoint when the primary one gave nothing
        if (result == null) {
            if (httpClient.fallbackEndpoint != null) {
                result = httpClient.send(httpClient.fallbackEndpoint, path, headers, postData);
            } else if (primaryError != null) {
                throw new IOException(primaryError);
            }
        }
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        try {
            JSONObject res = new JSONObject(result);
            if (res.has("result")) {
                final String item = res.getString("result");
                // An empty value or the literal string "null" is left as is; otherwise the field
                // is replaced by its decrypted text and the JSON re-serialized.
                if (!TextUtils.isEmpty(item) && !TextUtils.equals(item, "null")) {
                    res.put("result", AESSecurityPrt.decryptFromBase64(key, item));
                    result = res.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
