package com.normerix.stream.rapid.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.normerix.stream.rapid.AppInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device identity sources: the MAC addresses of the wired and wireless interfaces and, as the
 * fallback id, the android id that init keeps in the "RapidAgentSDK" preferences.
 */
public class ConfigStore {
    public static volatile ConfigStore instance;

    public String macAddress;
    public String secondaryMac;
    public String fallbackDeviceId;

    /**
     * Init passes its context; the identity sources read here need none.
     */
    public ConfigStore(Context context) {
    }

    /**
     * The store that init built, or one loaded now without a context.
     */
    public static ConfigStore getInstance() {
        if (instance == null) {
            synchronized (ConfigStore.class) {
                if (instance == null) {
                    ConfigStore store = new ConfigStore(null);
                    store.load();
                    instance = store;
                }
            }
        }
        return instance;
    }

    /**
     * The auth token that the app gave last (RapidAgentCall.updateTokens), "" before any.
     */
    public static String getToken() {
        return AppInfo.authToken == null ? "" : AppInfo.authToken;
    }

    public void load() {
        macAddress = readMac("eth0");
        secondaryMac = readMac("wlan0");
        SharedPreferences preferences = DeviceIdProvider.preferences;
        if (preferences != null) {
            fallbackDeviceId = preferences.getString("android_id", null);
        }
    }

    /**
     * An all-zero address counts as none.
     */
    private static String readMac(String iface) {
        try (BufferedReader in = new BufferedReader(new FileReader("/sys/class/net/" + iface + "/address"))) {
            String mac = in.readLine();
            if (TextUtils.isEmpty(mac) || mac.trim().equals("00:00:00:00:00:00")) {
                return null;
            }
            return mac.trim();
        } catch (IOException e) {
            Log.d("ConfigStore", "no mac of " + iface + ": " + e.getMessage());
            return null;
        }
    }
}
