package com.normerix.stream.rapid;

import android.util.Log;

import com.normerix.stream.rapid.foundation.metric.RapidMetricSender;
import com.normerix.stream.rapid.foundation.metric.RapidMetricSenderConfig;
import com.normerix.stream.rapid.prt.ChannelStatsRegistry;
import com.normerix.stream.rapid.request.HttpClientHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's report sink. Each report becomes one JSON record (event, ts, channel_id, vno_id,
 * device_id, sdk_version, the global params, then the report's params) that the metric sender
 * queues and posts in batches to the metric servers of the config (setServerUrls). Until a server
 * is known, records are held.
 */
public class AgentReporter {
    private static final String TAG = "AgentReporter";

    private static volatile AgentReporter instance;

    /** added to every record; values may be null */
    public final Map<String, Object> globalParams = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Startup fields of the side (engine or player) that came first, keyed by the hash of the
     * channel's ChannelState; changed only while holding this reporter's lock.
     */
    public final Map<Integer, Map<String, Object>> pendingStartupInfo = Collections.synchronizedMap(new LinkedHashMap<>());

    /** per channel: the player's status values since the last status report */
    private final Map<Integer, Map<String, Object>> statusMaps = new ConcurrentHashMap<>();

    private final RapidMetricSenderConfig senderConfig = new RapidMetricSenderConfig();
    private final RapidMetricSender sender;

    public static AgentReporter getInstance() {
        if (instance == null) {
            synchronized (AgentReporter.class) {
                if (instance == null) {
                    instance = new AgentReporter();
                }
            }
        }
        return instance;
    }

    private AgentReporter() {
        senderConfig.setAppId(AppInfo.vnoId);
        senderConfig.setServerUrl(new String[0]);
        sender = new RapidMetricSender(senderConfig, (url, headers, body) -> {
            try {
                return HttpClientHolder.client.send(null, url.toString(), headers, body) != null;
            } catch (IOException e) {
                Log.w(TAG, "metric post to " + url + " failed: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * One code from category and level: category * 100 + level, e.g. (1, 0) -> 100, (3, 0) -> 300.
     */
    public static int buildType(int category, int level) {
        return category * 100 + level;
    }

    /**
     * Hands everything held to the servers now (in the caller's thread); nothing goes out while no
     * server is known.
     */
    public static void flush() {
        getInstance().sender.flush();
    }

    /**
     * The metric servers; null or empty entries are skipped, and an empty list keeps reports held.
     */
    public void setServerUrls(String[] urls) {
        List<String> list = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                if (url != null && !url.trim().isEmpty()) {
                    list.add(url.trim());
                }
            }
        }
        senderConfig.setServerUrl(list.toArray(new String[0]));
        Log.d(TAG, "metric servers " + list);
    }

    public void report(int channelId, String eventName, Map<String, Object> params) {
        JSONObject record = new JSONObject();
        put(record, "event", eventName);
        put(record, "ts", System.currentTimeMillis());
        put(record, "channel_id", channelId);
        put(record, "vno_id", AppInfo.vnoId);
        put(record, "device_id", AppInfo.deviceId);
        put(record, "sdk_version", RapidAgentSDK.sdkVersionName());
        synchronized (globalParams) {
            for (Map.Entry<String, Object> entry : globalParams.entrySet()) {
                put(record, entry.getKey(), entry.getValue());
            }
        }
        if (params != null) {
            synchronized (params) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    put(record, entry.getKey(), entry.getValue());
                }
            }
        }
        Log.d(TAG, "report " + record);
        if (!sender.send(record)) {
            Log.w(TAG, "report dropped, queue full: " + eventName);
        }
    }

    /**
     * An engine error: event is the engine's event code.
     */
    public void reportError(int channelId, int event, int extra, String desc, int level) {
        reportError(channelId, "engine", null, event, extra, desc, level);
    }

    /**
     * A player error: what and extra as the player gave them.
     */
    public void reportError(int channelId, int playerType, int what, int extra, String desc, int level) {
        reportError(channelId, "player", playerType, what, extra, desc, level);
    }

    private void reportError(int channelId, String source, Integer playerType, int code, int extra, String desc, int level) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("source", source);
        if (playerType != null) {
            params.put("player_type", playerType);
        }
        params.put("err_code", code);
        params.put("err_extra", extra);
        params.put("err_desc", desc);
        params.put("err_level", level);
        report(channelId, "rapid_agent_error", params);
    }

    /**
     * The player's side of startup: its fields, player_type and first_ts (ms from the call's start
     * to the ready event, when both are known). Merged with the engine's side as
     * RapidAgentCall.onPrtMetric does: the second side to come reports rapid_agent_startup.
     */
    public void reportStartup(int channelId, int playerType, JSONObject startup) throws JSONException {
        Map<String, Object> info = new LinkedHashMap<>();
        Iterator<String> keys = startup.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            info.put(key, startup.get(key));
        }
        info.put("player_type", playerType);
        ChannelStatsRegistry.ChannelState state = ChannelStatsRegistry.getState(channelId);
        if (state.timestamp != 0L && state.readyNanos != 0L) {
            info.put("first_ts", (int) ((state.readyNanos - state.timestamp) / 1000000L));
        }
        int hashCode = state.hashCode();
        synchronized (this) {
            if (!ChannelStatsRegistry.states.contains(state)) {
                // A channel no longer registered gets no engine side: its key could never match.
                Log.w(TAG, "startup of unregistered channel " + channelId + " reported alone");
                report(channelId, "rapid_agent_startup", info);
            } else if (pendingStartupInfo.containsKey(hashCode)) {
                Map<String, Object> startupInfo = pendingStartupInfo.get(hashCode);
                startupInfo.putAll(info);
                report(channelId, "rapid_agent_startup", new LinkedHashMap<>(startupInfo));
                pendingStartupInfo.remove(hashCode);
            } else {
                pendingStartupInfo.put(hashCode, info);
            }
        }
    }

    public void reportBuffering(int channelId, int playerType, int vb, long av, String ava, String avb) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("player_type", playerType);
        params.put("vb", vb);
        params.put("av", av);
        params.put("ava", ava);
        params.put("avb", avb);
        report(channelId, "rapid_agent_buffering", params);
    }

    /**
     * The channel's status map (created on demand), which the player statistic writes into.
     */
    public Map<String, Object> getStatusMap(int channelId) {
        return statusMaps.computeIfAbsent(channelId, id -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /**
     * A new map with the channel's status values, which are then cleared: each status report
     * carries the values since the last one.
     */
    public Map<String, Object> buildChannelParams(int channelId) {
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, Object> status = statusMaps.get(channelId);
        if (status != null) {
            synchronized (status) {
                params.putAll(status);
                status.clear();
            }
        }
        return params;
    }

    /**
     * Puts a value as given (maps and collections as JSON): null as JSON null, an unknown object or
     * a non-finite number as its string.
     */
    private static void put(JSONObject record, String key, Object value) {
        if (key == null) {
            return;
        }
        Object wrapped = JSONObject.wrap(value);
        try {
            record.put(key, wrapped == null ? String.valueOf(value) : wrapped);
        } catch (JSONException e) {
            try {
                record.put(key, String.valueOf(value));
            } catch (JSONException ignored) {
                // a key is never rejected
            }
        }
    }
}
