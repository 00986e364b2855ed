/*
 * Stand-in for the native streaming engine's JNI entry point (the real engine is not part of this
 * project). Plain Java: it records every call, and its channels hand their listeners the events,
 * metrics and states a real engine would, from one daemon thread.
 */
package com.stream.prt.utils;

import android.util.Log;

import com.stream.prt.ExternalDecrypt;
import com.stream.prt.ExternalDecryptHelper;
import com.stream.prt.JniPrtListener;
import com.stream.prt.NetworkState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class JniApiImpl {
    private static final String TAG = "PrtEngine";
    private static final int MAX_CALLS = 1000;

    public static final int EVENT_PROXY_READY = 0x2004;
    public static final int EVENT_FRONT_INFO_TO_PLAY = 0x2005;
    public static final int EVENT_SEGMENT_DOWNLOADED = 0x2008;

    private static volatile JniApiImpl instance;

    /** What reached the engine, one "<methodName> <arg1> <arg2> ..." line a call, oldest first. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private final AtomicInteger nextChannelId = new AtomicInteger(1);
    private final Random random = new Random();
    private final int proxyPort = 20000 + random.nextInt(10000);
    private final ScheduledExecutorService engineThread;
    private volatile boolean started;

    private JniApiImpl() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        executor.setRemoveOnCancelPolicy(true);
        engineThread = executor;
    }

    public static JniApiImpl getInstance() {
        if (instance == null) {
            synchronized (JniApiImpl.class) {
                if (instance == null) {
                    instance = new JniApiImpl();
                }
            }
        }
        return instance;
    }

    /** "Loads" the engine libraries: only records their names. */
    public static void init(String bikLib, String prtLib) {
        getInstance().record("init", bikLib, prtLib);
    }

    private synchronized void record(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        String line = sb.toString();
        Log.i(TAG, line);
        calls.add(line);
        while (calls.size() > MAX_CALLS) {
            calls.remove(0);
        }
    }

    public void startEngine(String workDir, String name) {
        record("startEngine", workDir, name);
        if (workDir != null) {
            File dir = new File(workDir);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.w(TAG, "startEngine: can not create work folder " + dir);
            }
        }
        started = true;
        Log.i(TAG, "engine started in " + workDir + ", proxy port " + proxyPort);
    }

    public int getProxyPort() {
        record("getProxyPort");
        return proxyPort;
    }

    public String getVersion() {
        record("getVersion");
        return "2.6.1_stub";
    }

    public int getDigitalVersion() {
        record("getDigitalVersion");
        return 20601;
    }

    public void setNetworkState(NetworkState state, String token) {
        record("setNetworkState", state, token);
    }

    public void setRunningMode(int mode) {
        record("setRunningMode", mode);
    }

    public void setLog(boolean writeToConsole, int fileSizeMB) {
        record("setLog", writeToConsole, fileSizeMB);
    }

    public void updateChannel(int channelId, String params) {
        record("updateChannel", channelId, params);
        Channel channel = channels.get(channelId);
        if (channel != null) {
            channel.params.putAll(parseParams(params));
        }
    }

    public void requestTimeShiftData(int channelId, long nextStartMillis) {
        record("requestTimeShiftData", channelId, nextStartMillis);
    }

    public void notifyBuffering(int channelId, int count, int durationMs) {
        record("notifyBuffering", channelId, count, durationMs);
    }

    public void sendFrontLog(int channelId, String msg) {
        record("sendFrontLog", channelId, msg);
    }

    public void sendMessage(int sessionId, String message, boolean flag) {
        record("sendMessage", sessionId, message, flag);
    }

    /**
     * Opens a channel from "key=value&..." parameters (URL-encoded values). Returns its id (from 1
     * on), or -1 when the engine is not started or no sid is given.
     */
    public int openChannel(String params, JniPrtListener listener) {
        record("openChannel", params);
        Map<String, String> map = parseParams(params);
        String sid = map.get("sid");
        if (!started || sid == null || sid.isEmpty() || listener == null) {
            Log.e(TAG, "openChannel failed: started=" + started + ", sid=" + sid);
            return -1;
        }
        Channel channel = new Channel(nextChannelId.getAndIncrement(), map, listener);
        channels.put(channel.id, channel);
        // the caller learns the channel id when this returns: the first event leaves it time to
        // hand the id to its listener
        if (channel.request) {
            channel.first = engineThread.schedule(() -> channel.sendFrontInfo(), 300, TimeUnit.MILLISECONDS);
        } else {
            if ("live".equals(channel.type)) {
                channel.first = engineThread.schedule(() -> channel.sendReady(), 300, TimeUnit.MILLISECONDS);
            }
            int tickMs = Math.max(10, Integer.getInteger("prt.stub.tickMs", 1000));
            channel.ticker = engineThread.scheduleAtFixedRate(() -> channel.tick(tickMs),
                    Math.max(400, tickMs), tickMs, TimeUnit.MILLISECONDS);
        }
        Log.i(TAG, "openChannel id=" + channel.id + ", type=" + channel.type + ", request="
                + channel.request + ", mb=" + channel.microBlock + ", drm=" + channel.drm);
        return channel.id;
    }

    public void closeChannel(int channelId) {
        record("closeChannel", channelId);
        Channel channel = channels.remove(channelId);
        if (channel != null) {
            if (channel.first != null) {
                channel.first.cancel(false);
            }
            if (channel.ticker != null) {
                channel.ticker.cancel(false);
            }
        }
    }

    static Map<String, String> parseParams(String params) {
        Map<String, String> map = new LinkedHashMap<>();
        if (params == null) {
            return map;
        }
        for (String pair : params.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static long toLong(String value, long def) {
        try {
            return value == null || value.isEmpty() ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private final class Channel {
        final int id;
        final Map<String, String> params;
        final JniPrtListener listener;
        final String type;
        final boolean request;
        final boolean microBlock;
        final int drm;
        final Random rnd = new Random();
        final String trAddr;
        final int trRtt = 20 + rnd.nextInt(60);
        final int firstAddrTrMs = 30 + rnd.nextInt(120);
        final int prtRtt = 10 + rnd.nextInt(50);
        final int firstM3u8Ms = 50 + rnd.nextInt(200);
        final int flowGopMs = 200 + rnd.nextInt(600);
        final int flowTsMs = 150 + rnd.nextInt(400);
        final int tsUseMs = 100 + rnd.nextInt(400);
        volatile ScheduledFuture<?> first;
        volatile ScheduledFuture<?> ticker;
        int tick;
        long periodOk, periodFailed, tsFromServer, tsFromPeer, tsFailed;
        long bkFromPm, bkFromPeer, bkFromStorage;

        Channel(int id, Map<String, String> params, JniPrtListener listener) {
            this.id = id;
            this.params = new ConcurrentHashMap<>(params);
            this.listener = listener;
            String t = params.get("type");
            type = t == null || t.isEmpty() ? "live" : t;
            request = "1".equals(params.get("request"));
            microBlock = "1".equals(params.get("mb"));
            drm = (int) toLong(params.get("drm"), 0);
            String trackers = params.get("tracker");
            String firstTracker = trackers == null ? "" : trackers.split(",")[0].trim();
            trAddr = firstTracker.isEmpty() ? "127.0.0.1" : firstTracker;
        }

        boolean open() {
            return channels.get(id) == this;
        }

        void sendFrontInfo() {
            if (!open()) {
                return;
            }
            byte[] pid = new byte[8];
            rnd.nextBytes(pid);
            StringBuilder hex = new StringBuilder();
            for (byte b : pid) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            String frontInfo = "sid=" + encode(params.get("sid")) + "&pid=" + hex
                    + "&start=" + toLong(params.get("epgStart"), 0)
                    + "&dur=" + toLong(params.get("epgDuration"), 0);
            Log.d(TAG, "channel " + id + " front info " + frontInfo);
            try {
                listener.onEvent(id, EVENT_FRONT_INFO_TO_PLAY, frontInfo, "");
            } catch (RuntimeException e) {
                Log.e(TAG, "channel " + id + " listener failed on front info", e);
            }
        }

        void sendReady() {
            if (!open()) {
                return;
            }
            Log.d(TAG, "channel " + id + " proxy ready");
            try {
                listener.onEvent(id, EVENT_PROXY_READY, "", "ready");
            } catch (RuntimeException e) {
                Log.e(TAG, "channel " + id + " listener failed on ready", e);
            }
        }

        void tick(int tickMs) {
            if (!open()) {
                return;
            }
            int t = ++tick;
            try {
                sendSegment(t);
                listener.onMetric(id, buildMetric(t, tickMs));
                listener.onState(id, buildState());
                if (drm != 0 && drm != 1) {
                    decrypt(t, (long) t * tickMs);
                }
            } catch (RuntimeException e) {
                // the engine thread must survive whatever a listener throws
                Log.e(TAG, "channel " + id + " tick " + t + " failed", e);
            }
        }

        void sendSegment(int t) {
            int trackType = t % 4 == 0 ? 3 : (t % 2 == 1 ? 1 : 2);
            int len = trackType == 2 ? 20000 + rnd.nextInt(40000) : 150000 + rnd.nextInt(450000);
            int useMs = 40 + rnd.nextInt(360);
            JSONObject json = new JSONObject();
            try {
                json.put("trackType", trackType);
                json.put("len", len);
                json.put("useMs", useMs);
                json.put("blockId", t);
            } catch (JSONException e) {
                Log.e(TAG, "segment json", e);
            }
            listener.onEvent(id, EVENT_SEGMENT_DOWNLOADED, json.toString(), "");
        }

        Map<String, String> buildMetric(int t, int tickMs) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("trAddr", trAddr);
            m.put("tRRtt", String.valueOf(trRtt + rnd.nextInt(5)));
            m.put("firstAddrTrMs", String.valueOf(firstAddrTrMs));
            m.put("prtRtt", String.valueOf(prtRtt + rnd.nextInt(5)));
            m.put("firstM3u8Ms", String.valueOf(firstM3u8Ms));
            m.put("flowGopMs", String.valueOf(flowGopMs));
            m.put("flowTsMs", String.valueOf(flowTsMs));
            m.put("tsUseMs", String.valueOf(tsUseMs));
            m.put("trState", "1");
            m.put("tsSvrState", "0");
            m.put("connectedPeers", String.valueOf(Math.min(t, 8)));
            m.put("PeerNums", String.valueOf(Math.min(2 * t, 20)));
            m.put("cdnMode", "0");
            m.put("longLostRtT", String.valueOf(t / 10));
            // names ending in T/_t are totals since the channel opened, those ending in P/_p are
            // amounts of this metric period (the SDK adds those up itself)
            int packets = 300 + rnd.nextInt(200);
            if (microBlock) {
                long fromPm = 2 + rnd.nextInt(4);
                long fromPeer = rnd.nextInt(3);
                bkFromPm += fromPm;
                bkFromPeer += fromPeer;
                bkFromStorage += rnd.nextInt(4) == 0 ? 1 : 0;
                m.put("recvBkFromPmT", String.valueOf(bkFromPm));
                m.put("recvBkFromPeerT", String.valueOf(bkFromPeer));
                m.put("recvBkFromStorageT", String.valueOf(bkFromStorage));
                m.put("recvBkBytesFromPmP", String.valueOf(fromPm * (40000 + rnd.nextInt(20000))));
                m.put("recvBkBytesFromPeerP", String.valueOf(fromPeer * (40000 + rnd.nextInt(20000))));
            } else {
                long fromServer = 1 + rnd.nextInt(2);
                long fromPeer = rnd.nextInt(2);
                periodOk += 1;
                periodFailed += rnd.nextInt(20) == 0 ? 1 : 0;
                tsFromServer += fromServer;
                tsFromPeer += fromPeer;
                tsFailed += rnd.nextInt(25) == 0 ? 1 : 0;
                m.put("m_Period_Ok", String.valueOf(periodOk));
                m.put("m_Period_Failed", String.valueOf(periodFailed));
                m.put("recv_ts_ok_t_fs", String.valueOf(tsFromServer));
                m.put("recv_ts_ok_t_fp", String.valueOf(tsFromPeer));
                m.put("recv_ts_failed_t", String.valueOf(tsFailed));
                m.put("recv_ts_ok_bytes_prt_p", String.valueOf(fromServer * (200000 + rnd.nextInt(100000))));
                m.put("recv_ts_ok_bytes_peer_p", String.valueOf(fromPeer * (200000 + rnd.nextInt(100000))));
                m.put("recv_ts_ok_bytes_turbo_p", String.valueOf(rnd.nextInt(3) == 0 ? 50000 + rnd.nextInt(50000) : 0));
            }
            int tries = rnd.nextInt(10);
            m.put("recv_ps_all_p", String.valueOf(packets));
            m.put("recv_ps_try_p", String.valueOf(tries));
            long ageSec = (long) t * tickMs / 1000;
            m.put("m_playOk_1min", String.valueOf(Math.min(ageSec, 60)));
            m.put("m_play_Rate", String.valueOf(95 + rnd.nextInt(6)));
            m.put("ts_avg_fwd_delay", String.valueOf(20 + rnd.nextInt(30)));
            m.put("ts_avg_eng_delay", String.valueOf(5 + rnd.nextInt(15)));
            m.put("ts_max_fwd_delay", String.valueOf(60 + rnd.nextInt(80)));
            m.put("ts_max_eng_delay", String.valueOf(20 + rnd.nextInt(40)));
            m.put("ts_max_player_delay", String.valueOf(100 + rnd.nextInt(200)));
            m.put("down_ts_ok_max_use", String.valueOf(tsUseMs + rnd.nextInt(300)));
            m.put("fecDecodeMaxMs", String.valueOf(1 + rnd.nextInt(10)));
            m.put("recvOkP", String.valueOf(packets - tries));
            int withFec = rnd.nextInt(Math.max(1, tries + 1));
            m.put("recvNoRetryFecOk", String.valueOf(withFec));
            m.put("recvNoRetryNoFecOk", String.valueOf(packets - tries - withFec));
            m.put("curMetricSec", String.valueOf(System.currentTimeMillis() / 1000));
            return m;
        }

        Map<String, String> buildState() {
            Map<String, String> s = new LinkedHashMap<>();
            float fps = 24.5f + rnd.nextInt(11) / 10f;
            s.put("outputFPS", String.format(Locale.US, "%.1f", fps));
            s.put("decFPS", String.format(Locale.US, "%.1f", fps + 0.2f));
            s.put("playDelayMs", String.valueOf(800 + rnd.nextInt(700)));
            s.put("maxCostMs", String.valueOf(5 + rnd.nextInt(35)));
            s.put("dropRate", String.format(Locale.US, "%.3f", rnd.nextInt(20) / 1000f));
            int minBuf = 200 + rnd.nextInt(300);
            s.put("minVideoBuf", String.valueOf(minBuf));
            s.put("maxVideoBuf", String.valueOf(minBuf + 1000 + rnd.nextInt(1000)));
            s.put("idealVideoBuf", String.valueOf(minBuf + 500));
            return s;
        }

        void decrypt(int t, long timestampMs) {
            byte[] raw = new byte[188];
            rnd.nextBytes(raw);
            raw[0] = 0x47;
            raw[1] = (byte) t;
            ByteBuffer sample = ByteBuffer.wrap(raw);
            ByteBuffer out = ByteBuffer.allocate(raw.length);
            int n;
            try {
                ExternalDecrypt decrypt = ExternalDecryptHelper.getExternalDecrypt();
                if (decrypt == null) {
                    throw new IllegalStateException("no external decrypt registered");
                }
                int sent = decrypt.sendEncryptedData(id, 1, 0, timestampMs, sample, sample.remaining(), 1);
                int received = decrypt.receiveDecryptedData(id, 1, 0, timestampMs, out, out.capacity(), 1);
                Log.d(TAG, "channel " + id + " external decrypt send=" + sent + ", receive=" + received);
                // bytes the decryptor put (position), else what it made readable when it reports data
                n = out.position() > 0 ? out.position() : (received > 0 ? out.limit() : 0);
            } catch (RuntimeException e) {
                Log.e(TAG, "channel " + id + " external decrypt failed", e);
                record("externalDecryptError", id, e.getMessage());
                return;
            }
            if (n > 0) {
                listener.onDataAvail(id, 1, Arrays.copyOf(out.array(), n));
            }
        }
    }
}
