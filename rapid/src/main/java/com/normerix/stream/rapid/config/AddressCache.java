package com.normerix.stream.rapid.config;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server addresses of one stream kind from the config: default engine servers and trackers keyed
 * by address, and the server id of each turbo address.
 */
public class AddressCache {
    public final Map<String, String> defaultPrts = new ConcurrentHashMap<>();
    public final Map<String, String> trackers = new ConcurrentHashMap<>();
    /** address to server id */
    public final Map<String, String> serverIds = new ConcurrentHashMap<>();
    public volatile String joinedDefaultPrts = "";
    public volatile String joinedTrackers = "";
    public volatile String joinedServerIds = "";

    /**
     * The keys joined by ",", in the map's order.
     */
    public static String joinKeys(Map<String, String> map) {
        return String.join(",", map.keySet());
    }

    public synchronized void copyFrom(AddressCache other) {
        defaultPrts.clear();
        defaultPrts.putAll(other.defaultPrts);
        trackers.clear();
        trackers.putAll(other.trackers);
        serverIds.clear();
        serverIds.putAll(other.serverIds);
        joinedDefaultPrts = other.joinedDefaultPrts;
        joinedTrackers = other.joinedTrackers;
        joinedServerIds = other.joinedServerIds;
    }

    /**
     * The server id of an address: a turbo's, else a default engine server's or tracker's id.
     */
    public String lookup(String address) {
        String id = serverIds.get(address);
        if (id == null) {
            id = defaultPrts.get(address);
        }
        return id != null ? id : trackers.get(address);
    }

    @NonNull
    @Override
    public String toString() {
        return "{prt=" + joinedDefaultPrts + ", tracker=" + joinedTrackers + ", turbo=" + joinedServerIds + "}";
    }
}
