/*
 * Extends the default player statistics with per-channel reporting. It takes the channel id from
 * the data source URI and stamps prepare and first-render times into the ChannelStatsRegistry
 * state. It forwards errors, info events, completion, status, startup and buffering figures to the
 * static AgentReporter. Download records from downloadPerformance are kept in a bounded queue that
 * bufferingPerformance drains to extend its report. setDataSource must run first so channelId is
 * set, and reporter must be assigned before any reporting callback, or that call throws a
 * NullPointerException.
 */
package com.normerix.stream.rapid.metrics;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.normerix.stream.rapid.AgentReporter;
import com.normerix.stream.rapid.ConfigParser;
import com.normerix.stream.rapid.config.CommonConfig;
import com.normerix.stream.rapid.player.DefaultPlayerStatistic;
import com.normerix.stream.rapid.prt.ChannelStatsRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerStatisticReporter extends DefaultPlayerStatistic {

    /**
     * Shared by every instance; must be assigned before any callback below that reports.
     */
    public static AgentReporter reporter;

    /**
     * Holds at most the ten newest download records, oldest at the head; every access is
     * synchronized on the queue itself.
     */
    public final Queue<Map<String, Object>> recentDownloads = new ArrayDeque<>(10);

    public int channelId;

    public int playerType;

    /**
     * Becomes true at first render and is not reset here; onError uses it to pick the error level.
     */
    public boolean rendered = false;

    @Override
    public void setPlayerType(int playerType, int playerVersion) {
        super.setPlayerType(playerType, playerVersion);
        this.playerType = playerType;
    }

    @Override
    public void setDataSource(Uri uri) {
        super.setDataSource(uri);

        int id = -1;
        String us = uri.toString();
        Uri parse = Uri.parse(us);
        if ("http".equals(parse.getScheme())) {
            // the channel id is the first path segment
            String path = parse.getPath();
            if (path != null) {
                // For path "/123/live" this takes "123", and for a path with no second '/', such
                // as "/123", the rest of the path.
                int end = path.indexOf('/', 1);
                id = (int) ConfigParser.toLong(path.substring(1, end < 0 ? path.length() : end), -1);
            }
        } else if ("mls".equals(parse.getScheme())) {
            String channel = parse.getQueryParameter("channel");
            id = (int) ConfigParser.toLong(channel, -1);
        }

        // The exception comes after super.setDataSource has run, so the parent already holds the
        // URI even when no id could be parsed.
        if (id >= 0) {
            channelId = id;
        } else {
            throw new IllegalArgumentException("can not parse channel id from " + us);
        }
    }

    @Override
    public void prepareAsync() {
        // Stamped before super.prepareAsync so the time covers the whole call. If the channel
        // isn't registered, getState returns a fresh state that isn't stored, so the stamp is not
        // kept.
        ChannelStatsRegistry.getState(channelId).prepareNanos = System.nanoTime();
        super.prepareAsync();
    }

    @Override
    public void onError(int what, int extra) {
        super.onError(what, extra);
        // Engine errors are not reported here. Other errors get level 2 before first render and 0
        // after it.
        if (what != StreamingMediaPlayer.ERROR_ENGINE) {
            int errorLevel = rendered ? 0 : 2;
            reporter.reportError(channelId, playerType, what, extra, "", errorLevel);
        }
    }

    @Override
    public void onInfo(int what, int extra, String as) {
        super.onInfo(what, extra, as);

        // what 3, or 10002 together with extra 1, counts as first render.
        if (what == 3
                || what == 10002 && extra == 1) {
            rendered = true;

            ChannelStatsRegistry.getState(channelId).firstRenderNanos = System.nanoTime();
        } else if (what == 10013) {
            // Reported as error -10000/997 with level 0, whatever the render state.
            reporter.reportError(channelId, playerType, -10000, 997, "no mediacodec", 0);
        } else if (what == 10015) {
            LinkedHashMap<String, Object> event = new LinkedHashMap<>();
            event.put("type", AgentReporter.buildType(3, 0));
            event.put("subtype", 6);
            event.put("desc", extra);
            reporter.report(channelId, "rapid_agent_common", event);
        }
    }

    @Override
    public void onCompletion() {
        super.onCompletion();
        // Reported only while playState is 0 or 3 to 6. desc is the map's toString, e.g.
        // {player_type=2}.
        if (ChannelStatsRegistry.getState(channelId).isActive()) {
            LinkedHashMap<String, Object> event = new LinkedHashMap<>();
            event.put("type", AgentReporter.buildType(3, 0));
            event.put("subtype", 5);
            Map<String, Object> desc = new LinkedHashMap<>();
            desc.put("player_type", playerType);
            event.put("desc", desc.toString());
            reporter.report(channelId, "rapid_agent_common", event);
        }
    }

    public void onStatusChanged(@NonNull Map<String, String> msg) {
        ChannelStatsRegistry.ChannelState state = ChannelStatsRegistry.getState(channelId);
        // Writes into the reporter's status map for the channel; a missing or unparsable FPS value
        // becomes 0.
        if (state.isActive()) {
            Map<String, Object> status = reporter.getStatusMap(channelId);
            float outputFps = ConfigParser.toFloat(msg.get("outputFPS"), 0.0f);
            status.put("dec_rate", ConfigParser.toFloat(msg.get("decFPS"), 0.0f));
            status.put("ren_rate", outputFps);

            int playDelay;
            if (msg.containsKey("playDelayMs")
                    && (playDelay = (int) ConfigParser.toLong(msg.get("playDelayMs"), 0)) > 0) {
                status.put("play_delay", playDelay);
            }

            // The detailed fields below need both a playing state and statistic level 1 or higher.
            if (state.isPlayingState() && CommonConfig.getStatisticLevel() >= 1) {
                int maxCost;
                if (msg.containsKey("maxCostMs")
                        && (maxCost = (int) ConfigParser.toLong(msg.get("maxCostMs"), 0)) > 0) {
                    status.put("max_cost", maxCost);
                }

                float dropRate;
                if (msg.containsKey("dropRate")
                        && (dropRate = ConfigParser.toFloat(msg.get("dropRate"), -1.0f)) >= 0.0f) {
                    status.put("los_rate", dropRate);
                }

                if (msg.containsKey("minVideoBuf") && msg.containsKey("maxVideoBuf")) {
                    int minBuf = (int) ConfigParser.toLong(msg.get("minVideoBuf"), -1);
                    int maxBuf = (int) ConfigParser.toLong(msg.get("maxVideoBuf"), -1);
                    int idealBuf = (int) ConfigParser.toLong(msg.get("idealVideoBuf"), -1);
                    // Both bounds must be non-negative. idl_buf is written even when idealVideoBuf
                    // is absent, and is then -1.
                    if (minBuf >= 0 && maxBuf >= 0) {
                        status.put("min_buf", minBuf);
                        status.put("max_buf", maxBuf);
                        status.put("idl_buf", idealBuf);
                    }
                }
            }
        }
    }

    @Override
    public void startupPerformance(JSONObject jsonObject) {
        super.startupPerformance(jsonObject);

        try {
            // A JSONException from reportStartup is only printed; the parent has already handled
            // the startup data.
            reporter.reportStartup(channelId, playerType, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bufferingPerformance(int vb, long av, String ava, String avb) {
        super.bufferingPerformance(vb, av, ava, avb);

        // The queue is drained only in a playing state with level 1 or higher; otherwise it keeps
        // filling, capped at ten, and avb is sent unchanged.
        if (ChannelStatsRegistry.getState(channelId).isPlayingState() && CommonConfig.getStatisticLevel() >= 1) {
            ArrayList<Map<String, Object>> downloadList;
            synchronized (recentDownloads) {
                // Copies and clears under the lock, so the report covers only the downloads since
                // the last drain, oldest first.
                downloadList = new ArrayList<>(recentDownloads);
                recentDownloads.clear();
            }

            int hint = 1000;

            // skip the newest entries up to the last one whose segment cost exceeds the threshold
            int i = downloadList.size() - 1;
            // Walks back from the newest record and stops at the newest one whose segment_cost is
            // over 1000. If none is, i ends at -1 and no fields are added. Example: costs 200,
            // 1500, 300, 800 (oldest to newest) stop at 1500.
            for (; i >= 0; --i) {
                Map<String, Object> downloadItem = downloadList.get(i);

                int sc = (int) ConfigParser.toLong(downloadItem.get("segment_cost"), 0);
                if (sc > hint) {
                    break;
                }
            }

            Map<String, Object> maxSpeedItem = null;
            int maxSpeed = 0;
            int totalSegmentCost = 0;
            int count = 0;
            // Scans from that record back to the oldest. Continuing the example, 1500 and 200 give
            // total 1700 and count 2. The largest frame_cost wins, and on a tie the newer record
            // is kept because a later record must be strictly larger.
            for (; i >= 0; --i) {
                Map<String, Object> downloadItem = downloadList.get(i);

                int fc = (int) ConfigParser.toLong(downloadItem.get("frame_cost"), 0);

                int sc = (int) ConfigParser.toLong(downloadItem.get("segment_cost"), 0);

                if (maxSpeed < fc) {
                    maxSpeedItem = downloadItem;
                    maxSpeed = fc;
                }

                totalSegmentCost += sc;
                ++count;
            }

            // Null when every scanned frame_cost is 0 or less. count is at least 1 whenever this
            // is set, so the average never divides by zero.
            if (maxSpeedItem != null) {
                int fc = (int) ConfigParser.toLong(maxSpeedItem.get("frame_cost"), 0);

                int sc = (int) ConfigParser.toLong(maxSpeedItem.get("segment_cost"), 0);

                int mc = (int) ConfigParser.toLong(maxSpeedItem.get("max_block_cost"), 0);

                int vr = (int) ConfigParser.toLong(maxSpeedItem.get("read_block_count"), 0);

                int ve = (int) ConfigParser.toLong(maxSpeedItem.get("drop_block_count"), 0);

                int min = (int) ConfigParser.toLong(maxSpeedItem.get("min_block_count"), 0);

                int max = (int) ConfigParser.toLong(maxSpeedItem.get("max_block_count"), 0);

                int average = totalSegmentCost / count;
                // Wraps the incoming avb as end; in the example, ac is 1700 / 2 = 850.
                avb = String.format(Locale.US, "{end:%s,fc:%s,sc:%s,ac:%d,mc:%s,vr:%s,ve:%s,min:%d,max:%s}",
                        avb, fc, sc, average,
                        mc, vr, ve, min, max);
            }
            reporter.reportBuffering(channelId, playerType, vb, av, ava, avb);
        } else {
            reporter.reportBuffering(channelId, playerType, vb, av, ava, avb);
        }
    }

    @Override
    public void seekPerformance(long elapsedMs) {
        super.seekPerformance(elapsedMs);
    }

    @Override
    public void releasePerformance(long createInfoCallElapsedMs, long asyncCallWaitElapsedMs, long syncCallElapsedMs) {
        super.releasePerformance(createInfoCallElapsedMs, asyncCallWaitElapsedMs, syncCallElapsedMs);
    }

    @Override
    public void downloadPerformance(@NonNull Map<String, Object> info) {
        // Drops the oldest record once ten are held, then stores a copy so later changes to the
        // caller's map don't reach the queue.
        synchronized (recentDownloads) {
            if (recentDownloads.size() == 10) {
                recentDownloads.remove();
            }
            recentDownloads.add(new HashMap<>(info));
        }
    }
}
