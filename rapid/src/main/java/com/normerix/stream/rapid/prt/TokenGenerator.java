/*
 * Builds a token by joining a parameter map into a key=value&... string and encrypting it under a
 * key derived from secretKey. It also offers helpers for random alphanumeric bytes. secretKey must
 * be set before generateToken runs.
 */
package com.normerix.stream.rapid.prt;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.stream.prt.utils.AESSecurityPrt;

import java.util.Map;
import java.util.Random;

public class TokenGenerator {
    public String secretKey;

    public static int randomInt() {
        return Math.abs(new Random().nextInt(Integer.MAX_VALUE));
    }

    public static byte[] randomAlphanumericBytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            // A roll of 0 (one in three) picks a lowercase letter; 1 or 2 picks a digit or an
            // uppercase letter with equal odds.
            int rnd = randomInt() % 3;
            int c;
            if (rnd > 0) {
                if ((randomInt() & 1) > 0) {
                    c = '0' + (randomInt() % 10);
                } else {
                    c = 'A' + (randomInt() % 26);
                }
            } else {
                c = 'a' + (randomInt() % 26);
            }
            bytes[i] = (byte) c;
        }
        return bytes;
    }

    public final String generateToken(@NonNull Map<String, Object> params) {
        if (TextUtils.isEmpty(secretKey)) {
            throw new IllegalStateException("tokenSecretKey is null");
        }
        boolean isFirst = true;
        StringBuilder builder = new StringBuilder();
        // Pairs follow the map's iteration order, so {a=1, b=2} in a LinkedHashMap yields
        // "a=1&b=2"; a null value appears as "null" and nothing is URL-encoded.
        for (Map.Entry<String, Object> stringObjectEntry : params.entrySet()) {
            if (isFirst) {
                isFirst = false;
                builder.append(stringObjectEntry.getKey()).append("=").append(stringObjectEntry.getValue());
            } else {
                builder.append("&").append(stringObjectEntry.getKey()).append("=").append(stringObjectEntry.getValue());
            }
        }
        return AESSecurityPrt.encryptToBase64(EngineLoader.deriveKey(secretKey), builder.toString().getBytes());
    }

}
