/*
 * Tracks one playback request against the prt engine. It holds a request engine, which is released
 * once REQUESTED is reached, and a call engine, which carries the channel id. Token updates,
 * time-shift requests, buffering notices and front logs go through them to JniApiImpl. Engine
 * callbacks come back as follows: onPrtEvent maps events to Status changes and error reports, and
 * onPrtMetric folds each metric map into the EngineState under that object's lock. onPrtProgress
 * flushes the accumulated values as a "rapid_agent_status" report no more than once per configured
 * interval, then resets the per-interval counters. shutdown releases both engines and ends in
 * RELEASED.
 */
package com.normerix.stream.rapid;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.normerix.stream.rapid.config.CommonConfig;
import com.normerix.stream.rapid.prt.ChannelStatsRegistry;
import com.normerix.stream.rapid.prt.EngineLoader;
import com.normerix.stream.rapid.prt.EngineState;
import com.normerix.stream.rapid.prt.ProtocolUtil;
import com.stream.prt.utils.JniApiImpl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * prt引擎通道句柄
 */
public class RapidAgentCall implements RapidAgentSDK.OnPlayListener {
    private static final String TAG = "RapidAgentCall";
    /**
     * Process-wide counter, so each call gets a distinct 1-based index for log output; the first
     * call built gets 1.
     */
    private static final AtomicInteger GLOBAL_CALL_INDEX = new AtomicInteger(0);
    /**
     * Placeholder channel id, equal to -2147483647, used until setCallEngine runs; because it is
     * negative, onPrtMetric and onPrtProgress return early while it is set. It also marks crash
     * reports that belong to no channel.
     */
    static final int IGNORE_CHANNEL_ID = Integer.MIN_VALUE + 1;

    private final RapidAgentUri rapidAgentUri;
    /**
     * Per-call metric accumulator; its monitor is the lock that both onPrtMetric and onPrtProgress
     * hold while reading or resetting it.
     */
    private final EngineState statistic;
    private final int index;
    /**
     * Taken from System.nanoTime, so it only measures elapsed time within this process and is not
     * a wall-clock time.
     */
    private final long startTime;
    private final String streamType;

    /**
     * Set only by setCallEngine; until then it stays IGNORE_CHANNEL_ID and listeners receive that
     * value.
     */
    private int channelId = IGNORE_CHANNEL_ID;
    private EngineLoader requestEngine;
    private EngineLoader callEngine;
    private Status status;
    private OnStateChangedListener stateChangedListener;
    /**
     * Latched true on the first READY and never reset; onPrtEvent uses it to lower the error level
     * of later failures.
     */
    private boolean callSuccess = false;

    public RapidAgentCall(@NonNull RapidAgentUri uri) {
        this.rapidAgentUri = uri;
        statistic = new EngineState();
        index = GLOBAL_CALL_INDEX.addAndGet(1);
        startTime = System.nanoTime();

        // Must run after rapidAgentUri is assigned, because getStreamType reads it.
        streamType = getStreamType();
    }

    /**
     * Derives a label used only in toString. Example: a live uri with isMicroBlock set and level 2
     * gives "gop1_low", while any level outside 1 to 3, such as 0 or 4, gives "gop3_low".
     */
    private String getStreamType() {
        if (rapidAgentUri instanceof RapidAgentLiveUri) {
            if (rapidAgentUri.isMicroBlock) {
                switch (rapidAgentUri.getMicroBlockLevel()) {
                    case 1: {
                        return "ultra_low";
                    }
                    case 2: {
                        return "gop1_low";
                    }
                    case 3: {
                        return "normal_low";
                    }
                    default: {
                        return "gop3_low";
                    }
                }
            } else {
                return "live";
            }
        } else if (rapidAgentUri instanceof RapidAgentCatchupUri) {
            return "catchup";
        } else if (rapidAgentUri instanceof RapidAgentVodUri) {
            return "vod";
        } else {
            return "unknown";
        }
    }

    private void printState(String message) {
        long current = System.nanoTime();
        // Integer division truncates, so 2,900,000 ns elapsed logs as 2ms.
        long ms = (current - startTime) / 1000000;
        Log.i(TAG, message + ":" + this + " " + ms + "ms");
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Precondition: a request engine must be set before REQUESTED arrives, because it is released
     * here without a null check. The listener is told after the status, the engine release and the
     * success flag are updated, so it always sees a consistent state.
     */
    public void updateStatus(Status status) {
        this.status = status;
        if (status == Status.REQUESTED) {
            requestEngine.release();
            requestEngine = null;
        } else if (status == Status.READY) {
            callSuccess = true;
        }
        printState("updateStatus");
        if (stateChangedListener != null) {
            stateChangedListener.onStateChanged(status, channelId, rapidAgentUri);
        }
    }

    /**
     * This loader serves updateTokens and sendFrontLog only until a call engine exists; it is
     * released on REQUESTED or shutdown.
     */
    public void setRequestEngine(int channelId, EngineLoader loader) {
        this.requestEngine = loader;
    }

    /**
     * Setting a positive channel id here is what enables metric and progress handling.
     */
    public void setCallEngine(int channelId, EngineLoader loader) {
        this.channelId = channelId;
        this.callEngine = loader;
    }

    public void setStateChangedListener(OnStateChangedListener listener) {
        this.stateChangedListener = listener;
    }

    /**
     * Prefers the call engine and falls back to the request engine. With neither set, it returns
     * before changing AppInfo.authToken.
     */
    public void updateTokens(String authToken, String streamToken) throws IOException {
        printState("updateTokens");

        EngineLoader loader = requestEngine;
        if (callEngine != null) {
            loader = callEngine;
        }
        if (loader == null) {
            Log.e(TAG, "updateTokens:prt engine is invalid");
            return;
        }
        // AppInfo.authToken is static, so it is shared by every call, not just this one.
        AppInfo.authToken = authToken;
        int sessionId = loader.sessionId;

        // A session id of -1 means there is no session to notify; only the global auth token is
        // updated.
        if (sessionId != -1) {
            if (!TextUtils.equals(streamToken, loader.tokenStore.getStreamToken())) {
                loader.tokenStore.setStreamToken(streamToken);
            }

            // Both tokens are built from the same uid, sid and nonce stored on the loader and
            // differ only in the secret they wrap.
            String ptkn = loader.buildToken(loader.tokenUid, loader.tokenSid, loader.tokenNonce, authToken);
            String rtkn = loader.buildToken(loader.tokenUid, loader.tokenSid, loader.tokenNonce, streamToken);

            // The token built from the auth token goes to the session, while the one built from
            // the stream token goes to the native channel as an "rtkn=" option.
            loader.sendMessage(sessionId, ptkn, true);
            JniApiImpl.getInstance().updateChannel(loader.channelHandle, "rtkn=" + rtkn);
        }
    }

    /**
     * 请求时移数据，仅对时移流有效，请求值不小于配置的最小延迟
     */
    public void requestTimeShiftData(long nextStartMillis) {
        // Any uri other than a time-shift catch-up makes this a silent no-op.
        final RapidAgentCatchupUri catchupUri = (rapidAgentUri instanceof RapidAgentCatchupUri) ?
                (RapidAgentCatchupUri) rapidAgentUri : null;
        if (catchupUri == null || !catchupUri.isTimeShift()) {
            return;
        }

        EngineLoader loader = callEngine;
        if (loader == null) {
            Log.e(TAG, "requestTimeShiftData:prt engine is invalid");
            return;
        }
        // Clamps the request to the ts_min_delay setting, and the fallback passed to
        // ConfigParser.toLong is also 90. Example: with no setting, a request of 30 becomes 90,
        // while 500 stays 500.
        nextStartMillis = Math.max(nextStartMillis, CommonConfig.values.containsKey("ts_min_delay")
                ? (int) ConfigParser.toLong(CommonConfig.values.get("ts_min_delay"), 90) : 90);
        JniApiImpl.getInstance().requestTimeShiftData(loader.channelHandle, nextStartMillis);
    }

    /**
     * 播放器缓冲时通知prt引擎
     */
    public void notifyBuffering(int durationMs) {
        EngineLoader loader = callEngine;
        if (loader == null) {
            Log.w(TAG, "notifyBuffering:prt engine is invalid");
            return;
        }

        // The counter lives on the loader and is pre-incremented, so the first buffering notice
        // sends 1.
        JniApiImpl.getInstance().notifyBuffering(loader.channelHandle, ++loader.bufferingCount, durationMs);
    }

    /**
     * 发送前端日志到prt
     */
    public void sendFrontLog(String msg) {
        // Uses the same engine preference as updateTokens; with no engine the log is dropped
        // without any message.
        EngineLoader loader = requestEngine;
        if (callEngine != null) {
            loader = callEngine;
        }
        if (loader != null) {
            JniApiImpl.getInstance().sendFrontLog(loader.channelHandle, msg);
        }
    }

    /**
     * Both engines are released and nulled before RELEASED is set, so updateStatus finds no
     * request engine to release again.
     */
    public void shutdown() {
        printState("shutdown    ");
        if (requestEngine != null) {
            requestEngine.release();
            requestEngine = null;
        }
        if (callEngine != null) {
            callEngine.release();
            callEngine = null;
        }

        updateStatus(Status.RELEASED);
    }

    @Override
    public void onPrtEvent(int event, String key, String desc) {
        // The status switch runs before errorLevel is read, so a READY event has already set
        // callSuccess by the time the reporting switch runs.
        switch (event) {
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL:
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT:
            case RapidAgentSDK.EVENT_PROXY_NO_SIGNAL:
            case RapidAgentSDK.EVENT_PROXY_VERIFY:
            case RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL:
            case RapidAgentSDK.EVENT_GET_INDEX_FAIL:
                updateStatus(Status.ERROR);
                break;
            case RapidAgentSDK.EVENT_PROXY_READY:
                updateStatus(Status.READY);
                break;
        }

        // Failures before any READY are reported at level 2 and failures after READY at level 0.
        // For example, a channel-create timeout on a call that never became ready gives level 2.
        int errorLevel = callSuccess ? 0 : 2;
        switch (event) {
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL:
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT:
            case RapidAgentSDK.EVENT_PROXY_NO_SIGNAL:
            case RapidAgentSDK.EVENT_PROXY_VERIFY:
            case RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL:
            case RapidAgentSDK.EVENT_GET_INDEX_FAIL:
                EngineState.reporter.reportError(channelId, event, 0, desc, errorLevel);
                break;
            case RapidAgentSDK.EVENT_CHANGE_PRT_SERVER_ID:
                // Stored in the reporter's shared global params, so later reports from every call
                // carry the newest server id.
                EngineState.reporter.globalParams.put("prt_sv_id", key);
                break;
            case RapidAgentSDK.EVENT_PROXY_READY:
                // This flag gates the startup and statistics part of onPrtMetric.
                statistic.firstRendered = true;
                break;
        }
    }

    @Override
    public void onPrtMetric(Map<String, String> map) {
        // Copied to a local once so that every check in this callback uses the same id.
        int channelId = this.channelId;
        if (channelId <= 0) {
            return;
        }
        synchronized (statistic) {
            AgentReporter reporter = EngineState.reporter;
            // The transfer server id is refreshed on every metric, even before the first render.
            String trServerId = ProtocolUtil.resolveName(map.get("trAddr"));
            reporter.globalParams.put("tr_sv_id", trServerId);

            // 上报引擎上次崩溃信息
            String crashThreadName = map.containsKey("preCrashThreadName") ? map.get("preCrashThreadName") : null;
            // Missing crash keys are concatenated as the text "null". The report uses
            // IGNORE_CHANNEL_ID, so it is not tied to this channel.
            if (!TextUtils.isEmpty(crashThreadName)) {
                String crashDesc = map.get("curMetricSec") + "," + map.get("preCrashSec") + ","
                        + map.get("preCrashAddr") + "," + map.get("preCrashRunSec");
                LinkedHashMap<String, Object> exceptionParams = new LinkedHashMap<>();
                exceptionParams.put("exp_type", AgentReporter.buildType(1, 0));
                exceptionParams.put("exp_subtype", 8);
                Map<String, Object> descParams = new LinkedHashMap<>();
                descParams.put("desc", crashDesc);
                // The map's toString produces text of the form "{desc=...}".
                exceptionParams.put("exp_desc", descParams.toString());
                reporter.report(IGNORE_CHANNEL_ID, "rapid_agent_exception", exceptionParams);
            }

            // Everything below waits for the first render, which is set by EVENT_PROXY_READY.
            if (!statistic.firstRendered) {
                return;
            }

            // 首次渲染后只上报一次启动信息
            if (!statistic.startupReported) {
                // The flag is set before any work, so startup info is attempted once per call even
                // if building it throws below.
                statistic.startupReported = true;
                // pendingStartupInfo is shared across calls, so it is guarded by the reporter's
                // lock.
                synchronized (reporter) {
                    String trRtt = map.get("tRRtt");
                    String firstAddrTrMs = map.get("firstAddrTrMs");
                    String prtRtt = map.get("prtRtt");
                    String firstM3u8Ms = map.get("firstM3u8Ms");
                    String flowGopMs = map.get("flowGopMs");
                    String flowTsMs = map.get("flowTsMs");
                    String tsUseMs = map.get("tsUseMs");
                    boolean complete = false;
                    Map<String, Object> startupInfo = null;
                    ChannelStatsRegistry.ChannelState startupChannel = ChannelStatsRegistry.getState(channelId);
                    // Entries are keyed by the hash of the channel state object. An existing entry
                    // means another party started the record and this metric completes it;
                    // otherwise a new map is parked for the other party to finish.
                    int hashCode = startupChannel.hashCode();
                    if (reporter.pendingStartupInfo.containsKey(hashCode)) {
                        complete = true;
                        startupInfo = reporter.pendingStartupInfo.get(hashCode);
                    }
                    if (startupInfo == null) {
                        complete = false;
                        startupInfo = new LinkedHashMap<>();
                    }
                    // With no prepare time, the record completes here on its own. Example:
                    // readyNanos 1,250,000,000 after timestamp gives a first_ts of 1250. A result
                    // of zero or less throws.
                    if (startupChannel.prepareNanos == 0L) {
                        Log.w("RapidAgentStatistic",
                                "only notify engine startup info when rapid play is not used");
                        complete = true;
                        int firstTs = (int) ((startupChannel.readyNanos - startupChannel.timestamp) / 1000000L);
                        if (firstTs <= 0) {
                            throw new IllegalStateException("invalid startup info: " + firstTs);
                        }
                        startupInfo.put("first_ts", firstTs);
                        startupInfo.put("player_type", 9999);
                    }
                    startupInfo.put("tr_rtt", (int) ConfigParser.toLong(trRtt, 0));
                    startupInfo.put("first_tr", (int) ConfigParser.toLong(firstAddrTrMs, 0));
                    startupInfo.put("prt_rtt", (int) ConfigParser.toLong(prtRtt, 0));
                    startupInfo.put("first_index", (int) ConfigParser.toLong(firstM3u8Ms, 0));
                    int firstGop = (int) ConfigParser.toLong(flowGopMs, 0);
                    // Falls back to flowTsMs when flowGopMs is missing or 0.
                    if (firstGop == 0) {
                        firstGop = (int) ConfigParser.toLong(flowTsMs, 0);
                    }
                    startupInfo.put("first_gop", firstGop);
                    startupInfo.put("ts_use", (int) ConfigParser.toLong(tsUseMs, 0));
                    // A complete record is reported as a copy and its pending entry is removed. An
                    // incomplete one stays parked under the same hash.
                    if (complete) {
                        reporter.report(channelId, "rapid_agent_startup", new LinkedHashMap<>(startupInfo));
                        reporter.pendingStartupInfo.remove(hashCode);
                    } else {
                        reporter.pendingStartupInfo.put(hashCode, startupInfo);
                    }
                }
            }

            ChannelStatsRegistry.ChannelState channelInfo = ChannelStatsRegistry.getState(channelId);
            int channelType = channelInfo.type;
            // Channel types 1 and 2 read block counters and report fixed index totals of 1/0 with
            // no failures; other types read index and ts counters plus turbo bytes. Counts are
            // assigned as cumulative values, while byte totals are added up until onPrtProgress
            // resets them.
            if (channelType == 1 || channelType == 2) {
                statistic.indexTotalTimes = 1;
                statistic.indexFailTimes = 0;
                statistic.tsOkServer = (int) ConfigParser.toLong(map.get("recvBkFromPmT"), 0);
                statistic.tsOkPeer = (int) ConfigParser.toLong(map.get("recvBkFromPeerT"), 0)
                        + (int) ConfigParser.toLong(map.get("recvBkFromStorageT"), 0);
                statistic.tsFail = 0;
                statistic.psAll = (int) ConfigParser.toLong(map.get("recv_ps_all_p"), 0);
                statistic.psTry = (int) ConfigParser.toLong(map.get("recv_ps_try_p"), 0);
                statistic.bytesServer += ConfigParser.toLong(map.get("recvBkBytesFromPmP"), 0);
                statistic.bytesPeer += ConfigParser.toLong(map.get("recvBkBytesFromPeerP"), 0);
            } else {
                statistic.indexTotalTimes = (int) ConfigParser.toLong(map.get("m_Period_Ok"), 0);
                statistic.indexFailTimes = (int) ConfigParser.toLong(map.get("m_Period_Failed"), 0);
                statistic.tsOkServer = (int) ConfigParser.toLong(map.get("recv_ts_ok_t_fs"), 0);
                statistic.tsOkPeer = (int) ConfigParser.toLong(map.get("recv_ts_ok_t_fp"), 0);
                statistic.tsFail = (int) ConfigParser.toLong(map.get("recv_ts_failed_t"), 0);
                statistic.psAll = (int) ConfigParser.toLong(map.get("recv_ps_all_p"), 0);
                statistic.psTry = (int) ConfigParser.toLong(map.get("recv_ps_try_p"), 0);
                statistic.bytesServer += ConfigParser.toLong(map.get("recv_ts_ok_bytes_prt_p"), 0);
                statistic.bytesPeer += ConfigParser.toLong(map.get("recv_ts_ok_bytes_peer_p"), 0);
                statistic.bytesTurbo += ConfigParser.toLong(map.get("recv_ts_ok_bytes_turbo_p"), 0);
            }
            statistic.totalLostRtt = (int) ConfigParser.toLong(map.get("longLostRtT"), 0);

            Map<String, Object> statusParams = statistic.statusParams;
            statusParams.put("tr_st", (int) ConfigParser.toLong(map.get("trState"), 0));
            // The value is inverted: a tsSvrState of 0 is reported as 1, and any other value as 0.
            statusParams.put("ts_svr_st", (int) ConfigParser.toLong(map.get("tsSvrState"), 0) == 0 ? 1 : 0);
            statusParams.put("conn_peers", (int) ConfigParser.toLong(map.get("connectedPeers"), 0));
            statusParams.put("peer_num", (int) ConfigParser.toLong(map.get("PeerNums"), 0));
            statusParams.put("cdn", (int) ConfigParser.toLong(map.get("cdnMode"), 0));
            statusParams.put("index_total_times", statistic.indexTotalTimes);
            statusParams.put("index_fail_times", statistic.indexFailTimes);
            statusParams.put("recv_ps_all_p", statistic.psAll);
            statusParams.put("recv_ps_try_p", statistic.psTry);
            // Each ts count is reported as a delta against the baseline saved at the last flush.
            // Example: a cumulative 120 against a last value of 100 reports 20.
            statusParams.put("recv_ts_ok_svr_p", statistic.tsOkServer - statistic.lastTsOkServer);
            statusParams.put("recv_ts_ok_peer_p", statistic.tsOkPeer - statistic.lastTsOkPeer);
            statusParams.put("recv_ts_fail", statistic.tsFail - statistic.lastTsFail);
            statusParams.put("recv_ts_ok_bytes_svr_p", statistic.bytesServer);
            statusParams.put("recv_ts_ok_bytes_peer_p", statistic.bytesPeer);
            statusParams.put("recv_ts_ok_bytes_turbo_p", statistic.bytesTurbo);
            statusParams.put("total_lost_rtt", statistic.totalLostRtt);
            if (channelInfo.hasPlayRate()) {
                statusParams.put("m_play_ok_1min", (int) ConfigParser.toLong(map.get("m_playOk_1min"), 0));
                statusParams.put("m_play_rate", (int) ConfigParser.toLong(map.get("m_play_Rate"), 0));
            }
            if (channelInfo.hasDelayInfo()) {
                int fwdDelay = (int) ConfigParser.toLong(map.get("ts_avg_fwd_delay"), 0);
                int engDelay = (int) ConfigParser.toLong(map.get("ts_avg_eng_delay"), 0);
                // engine_delay is written only when the forward delay is positive and the engine
                // delay is non-negative.
                if (fwdDelay > 0 && engDelay >= 0) {
                    statusParams.put("engine_delay", fwdDelay + engDelay);
                }
                // At report level 1 or higher, maxima persist across metrics and counts are summed
                // until the next flush.
                if (CommonConfig.getReportLevel() >= 1) {
                    statistic.maxFwdDelay = Math.max(statistic.maxFwdDelay,
                            (int) ConfigParser.toLong(map.get("ts_max_fwd_delay"), 0));
                    statistic.maxEngDelay = Math.max(statistic.maxEngDelay,
                            (int) ConfigParser.toLong(map.get("ts_max_eng_delay"), 0));
                    statistic.maxPlayerDelay = Math.max(statistic.maxPlayerDelay,
                            (int) ConfigParser.toLong(map.get("ts_max_player_delay"), 0));
                    statistic.maxDownMs = Math.max(statistic.maxDownMs,
                            (int) ConfigParser.toLong(map.get("down_ts_ok_max_use"), 0));
                    statistic.maxFecDecodeMs = Math.max(statistic.maxFecDecodeMs,
                            (int) ConfigParser.toLong(map.get("fecDecodeMaxMs"), 0));
                    statistic.downCount += (int) ConfigParser.toLong(map.get("recvOkP"), 0);
                    statistic.downWithFec += (int) ConfigParser.toLong(map.get("recvNoRetryFecOk"), 0);
                    statistic.downWithoutFec += (int) ConfigParser.toLong(map.get("recvNoRetryNoFecOk"), 0);
                    int maxFwdDelay = statistic.maxFwdDelay;
                    // These keys appear only once some forward delay above zero has been seen in
                    // the interval.
                    if (maxFwdDelay > 0) {
                        statusParams.put("max_fwd_delay", maxFwdDelay);
                        statusParams.put("max_eng_delay", statistic.maxEngDelay);
                        statusParams.put("max_pop_delay", statistic.maxPlayerDelay);
                        statusParams.put("max_down_ms", statistic.maxDownMs);
                        statusParams.put("max_dec_fec", statistic.maxFecDecodeMs);
                        statusParams.put("down_count", statistic.downCount);
                        statusParams.put("down_with_fec", statistic.downWithFec);
                        statusParams.put("down_without_fec", statistic.downWithoutFec);
                    }
                }
            }
        }
    }

    /**
     * State maps are ignored.
     */
    @Override
    public void onPrtState(Map<String, String> stateMap) {
    }

    @Override
    public void onPrtProgress() {
        int channelId = this.channelId;
        if (channelId <= 0) {
            return;
        }
        synchronized (statistic) {
            // 上报间隔，单位秒
            int intervalSec = CommonConfig.values.containsKey("SERI")
                    ? (int) ConfigParser.toLong(CommonConfig.values.get("SERI"), 108) : 108;
            long nanoTime = System.nanoTime();
            if (nanoTime - statistic.lastStatusNanos < intervalSec * 1000000000L) {
                return;
            }
            // The timestamp is moved before the empty check, so the no-metric error is also sent
            // no more than once per interval.
            statistic.lastStatusNanos = nanoTime;
            // If the first render happened but no metrics arrived since the last flush, only an
            // error is sent. Before the first render, an empty map still produces a report
            // carrying just play_dur.
            if (statistic.firstRendered && statistic.statusParams.isEmpty()) {
                EngineState.reporter.reportError(channelId, RapidAgentSDK.EVENT_HAS_NO_METRIC, 0, "has no onMetric callback", 0);
                return;
            }
            // Whole seconds since the channel state's timestamp, truncated.
            int playDuration = (int) ((nanoTime - ChannelStatsRegistry.getState(channelId).timestamp) / 1000000000L);
            statistic.statusParams.put("play_dur", playDuration);
            AgentReporter reporter = EngineState.reporter;
            Map<String, Object> statusReport = reporter.buildChannelParams(channelId);
            // Status values are added after the channel params, so they overwrite any key the two
            // share.
            statusReport.putAll(statistic.statusParams);
            reporter.report(channelId, "rapid_agent_status", statusReport);
            statistic.statusParams.clear();
            statistic.indexTotalTimes = 0;
            statistic.indexFailTimes = 0;
            // Cumulative ts counts become the new baselines instead of zero, so the next deltas
            // cover one interval; the other totals and maxima restart from 0.
            statistic.lastTsOkServer = statistic.tsOkServer;
            statistic.lastTsOkPeer = statistic.tsOkPeer;
            statistic.lastTsFail = statistic.tsFail;
            statistic.bytesServer = 0L;
            statistic.bytesPeer = 0L;
            statistic.bytesTurbo = 0L;
            statistic.psAll = 0;
            statistic.psTry = 0;
            statistic.totalLostRtt = 0;
            statistic.maxFwdDelay = 0;
            statistic.maxEngDelay = 0;
            statistic.maxPlayerDelay = 0;
            statistic.maxDownMs = 0;
            statistic.maxFecDecodeMs = 0;
            statistic.downCount = 0;
            statistic.downWithFec = 0;
            statistic.downWithoutFec = 0;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Example output: "RapidAgentCall[abc,live,3,-2147483647] READY" for a call that has no
        // call engine yet.
        return String.format("RapidAgentCall[%s,%s,%s,%s] %s", rapidAgentUri.getStreamId(), streamType, index, channelId, status);
    }

    /**
     * onPrtEvent produces READY and ERROR, and shutdown produces RELEASED; other values are set
     * only through direct updateStatus calls.
     */
    public enum Status {
        IDLE,
        REQUESTING,
        REQUESTED,
        CALLING,
        CONNECTED,
        READY,
        ERROR,
        RELEASED,
    }

    public interface OnStateChangedListener {
        /**
         * channelId is IGNORE_CHANNEL_ID when the status changes before a call engine is set.
         */
        void onStateChanged(Status status, int channelId, RapidAgentUri uri);
    }
}
