/*
 * Resolves a device identifier, preferring the configured MAC address, then a secondary MAC, then
 * ConfigStore's stored fallback id, and only then a random value. Both methods return that
 * fallback id before generating anything random.
 */
package com.normerix.stream.rapid.identity;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Random;
import java.util.UUID;

public class DeviceIdProvider {
    public static SharedPreferences preferences;

    public static String getDeviceId() {
        ConfigStore config = ConfigStore.getInstance();
        String mac = config.macAddress;
        // A whitespace-only value trims to "" rather than null, so the secondary MAC is skipped
        // and the fallback id is used.
        if (TextUtils.isEmpty(mac)) {
            mac = null;
        } else {
            mac = mac.trim();
        }
        if (mac == null) {
            mac = config.secondaryMac;
            if (TextUtils.isEmpty(mac)) {
                mac = null;
            } else {
                mac = mac.trim();
            }
        }

        if (mac != null) {
            // Normalises e.g. "AA:BB:0C" to "aabb0c".
            mac = mac.replace(":", "").toLowerCase();
        }
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }
        String random = ConfigStore.getInstance().fallbackDeviceId;
        if (!TextUtils.isEmpty(random)) {
            return random;
        }

        // UUID text without its four dashes: 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String createRandomId() {
        String random = ConfigStore.getInstance().fallbackDeviceId;
        if (!TextUtils.isEmpty(random)) {
            return random;
        }
        Random rand = new Random();

        byte[] mac = new byte[8];
        rand.nextBytes(mac);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            // %02X formats each byte as unsigned, so -1 becomes "FF"; eight bytes give 16
            // uppercase hex characters.
            sb.append(String.format("%02X", mac[i]));
        }
        return sb.toString();
    }


}
