package com.normerix.stream.rapid.foundation.metric;

import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queues metric records and posts them in batches, as one JSON array body each, to the servers of
 * its config through the caller's HTTP callback.
 * <ul>
 * <li>send: a record is dropped (false) when the queue already holds bufferQueueSize records.</li>
 * <li>every postBatchInterval ms (none when it is not positive) a posting round runs on the pool:
 * while records are queued and a server URL is known, it takes up to postBatchSize of them and
 * tries the servers in order; the first whose post returns true takes the batch.</li>
 * <li>a batch that no server takes goes back to the queue's head in its order and the round ends;
 * with no server URL nothing is posted and records stay queued.</li>
 * <li>rounds never overlap: flush() runs one in the caller's thread, after any running one.</li>
 * </ul>
 * The config is read on every round, so a server list set later is used from the next round.
 */
public class RapidMetricSender {
    private static final String TAG = "RapidMetricSender";

    private final RapidMetricSenderConfig config;
    private final RapidMetricHttpCallback callback;
    /** guarded by itself */
    private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    /** held for a whole posting round */
    private final Object roundLock = new Object();

    public RapidMetricSender(@NonNull RapidMetricSenderConfig config, @NonNull RapidMetricHttpCallback callback) {
        this.config = config;
        this.callback = callback;
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(Math.max(1, config.getThreadPoolSize()), r -> {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        });
        long interval = config.getPostBatchInterval();
        if (interval > 0) {
            executor.scheduleWithFixedDelay(() -> {
                try {
                    flush();
                } catch (RuntimeException e) {
                    // a throwing periodic task would never run again
                    debugLog("posting round failed: " + e);
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Queues the record; false (record dropped) when it is null or the queue is full.
     */
    public boolean send(JSONObject record) {
        if (record == null) {
            return false;
        }
        synchronized (queue) {
            if (queue.size() >= config.getBufferQueueSize()) {
                debugLog("queue full (" + queue.size() + "), record dropped: " + record);
                return false;
            }
            queue.addLast(record);
            return true;
        }
    }

    /**
     * Runs one posting round now in the caller's thread: when it returns, every batch it took was
     * handed to the callback (and is either taken by a server or back in the queue).
     */
    public void flush() {
        synchronized (roundLock) {
            int batchSize = Math.max(1, config.getPostBatchSize());
            while (true) {
                String[] urls = config.getServerUrl();
                if (urls == null || urls.length == 0) {
                    return;
                }
                List<JSONObject> batch = new ArrayList<>();
                synchronized (queue) {
                    while (batch.size() < batchSize && !queue.isEmpty()) {
                        batch.add(queue.pollFirst());
                    }
                }
                if (batch.isEmpty()) {
                    return;
                }
                if (!post(urls, batch)) {
                    // back at the head, order kept; may briefly exceed bufferQueueSize
                    synchronized (queue) {
                        for (int i = batch.size() - 1; i >= 0; i--) {
                            queue.addFirst(batch.get(i));
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Tries the servers in order; true when one of them took the batch.
     */
    private boolean post(String[] urls, List<JSONObject> batch) {
        JSONArray array = new JSONArray();
        for (JSONObject record : batch) {
            array.put(record);
        }
        String body = array.toString();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        if (config.getAppId() != null) {
            headers.put("X-App-Id", config.getAppId());
        }
        if (config.getAppKey() != null) {
            headers.put("X-App-Key", config.getAppKey());
        }
        for (String url : urls) {
            if (url == null || url.isEmpty()) {
                continue;
            }
            try {
                if (callback.post(new URL(url), headers, body)) {
                    debugLog("posted " + batch.size() + " records to " + url);
                    return true;
                }
                debugLog("post to " + url + " failed");
            } catch (Exception e) {
                debugLog("post to " + url + " failed: " + e);
            }
        }
        return false;
    }

    private void debugLog(String message) {
        if (config.isDebug()) {
            Log.d(TAG, message);
        }
    }
}
