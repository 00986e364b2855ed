package com.normerix.stream.rapid.prt;

import android.util.Log;

import com.normerix.stream.rapid.AppInfo;
import com.normerix.stream.rapid.ConfigParser;
import com.normerix.stream.rapid.RapidAgentCatchupUri;
import com.normerix.stream.rapid.RapidAgentLiveUri;
import com.normerix.stream.rapid.RapidAgentUri;
import com.normerix.stream.rapid.config.AddressCache;
import com.normerix.stream.rapid.identity.ConfigStore;
import com.normerix.stream.rapid.identity.HashUtil;
import com.stream.prt.utils.JniApiImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins the SDK to the engine: starts the engine once, and opens one engine channel per instance.
 */
public class EngineLoader {
    private static final String TAG = "EngineLoader";

    public static final TokenGenerator tokenGenerator = new TokenGenerator();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "EngineLoader");
        thread.setDaemon(true);
        return thread;
    });

    public static class TokenStore {
        private volatile String streamToken;

        public String getStreamToken() {
            return streamToken;
        }

        public void setStreamToken(String streamToken) {
            this.streamToken = streamToken;
        }
    }

    public int sessionId = -1;
    public int channelHandle = -1;
    public int bufferingCount;
    public final TokenStore tokenStore = new TokenStore();
    public String tokenUid;
    public String tokenSid;
    public String tokenNonce;
    private PrtEventListener listener;

    /**
     * Starts the engine with its work folder; init's first step.
     */
    public static void load(String engineDir, String engineName) {
        Log.i(TAG, "load engine " + engineName + " in " + engineDir);
        JniApiImpl.getInstance().startEngine(engineDir, engineName);
    }

    /**
     * The key that tokens are encrypted with, derived from the engine secret key of the config.
     */
    public static String deriveKey(String secretKey) {
        return HashUtil.sha1Hex(secretKey);
    }

    /**
     * A token for the engine: the channel's uid, stream id and nonce and the given token, encrypted.
     */
    public String buildToken(String uid, String sid, String nonce, String token) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("uid", uid);
        params.put("sid", sid);
        params.put("nonce", nonce);
        params.put("tk", token);
        return tokenGenerator.generateToken(params);
    }

    public void sendMessage(int sessionId, String token, boolean flag) {
        JniApiImpl.getInstance().sendMessage(sessionId, token, flag);
    }

    /**
     * Opens a channel for uri. A catch-up or VOD uri without front info opens a request channel,
     * which only fetches the front info. Returns the channel id, above 0 on success.
     */
    public int load(RapidAgentUri uri, PrtEventListener listener) {
        this.listener = listener;
        boolean live = uri instanceof RapidAgentLiveUri;
        boolean catchup = uri instanceof RapidAgentCatchupUri;
        AddressCache addresses = live ? ProtocolUtil.liveLookup
                : catchup ? ProtocolUtil.catchupLookup : ProtocolUtil.vodLookup;
        tokenUid = AppInfo.deviceId;
        tokenSid = uri.getStreamId();
        tokenNonce = new String(TokenGenerator.randomAlphanumericBytes(16));

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sid", uri.getStreamId());
        params.put("type", live ? "live" : catchup ? "catchup" : "vod");
        if (!live && uri.frontInfo == null) {
            params.put("request", 1);
        }
        params.put("mb", uri.isMicroBlock() ? 1 : 0);
        params.put("mbl", uri.getMicroBlockLevel());
        params.put("drm", uri.getDrmType());
        params.put("abr", uri.isAdaptiveBitrate() ? 1 : 0);
        params.put("route", uri.routeId);
        params.put("custom", uri.customInfo);
        int solutionType = (int) ConfigParser.toLong(ProtocolUtil.getSetting("solution_type", 0), 0);
        if (catchup) {
            RapidAgentCatchupUri catchupUri = (RapidAgentCatchupUri) uri;
            params.put("epgStart", catchupUri.getEpgStart());
            params.put("epgDuration", catchupUri.getEpgDuration());
            params.put("ts", catchupUri.isTimeShift() ? 1 : 0);
            params.put("tsDelay", catchupUri.getTimeShiftDelay());
            if (catchupUri.isTimeShift()) {
                solutionType = 100;
            }
        }
        if (uri.frontInfo != null) {
            params.putAll(uri.frontInfo);
        }
        params.put("tracker", addresses.joinedTrackers);
        params.put("prt", addresses.joinedDefaultPrts);
        params.put("svid", addresses.joinedServerIds);
        params.put("lwm", ProtocolUtil.lowWaterMark);
        params.put("hwm", ProtocolUtil.highWaterMark);
        try {
            params.put("proto", ProtocolUtil.getProtocol(solutionType));
            params.put("token", buildToken(tokenUid, tokenSid, tokenNonce, ConfigStore.getToken()));
        } catch (IllegalStateException e) {
            Log.e(TAG, "load fail: " + e.getMessage());
            return -1;
        }

        String encoded = encode(params);
        JniApiImpl engine = JniApiImpl.getInstance();
        int channelId = engine.openChannel(encoded, listener);
        Log.i(TAG, "load channel " + channelId + " for " + uri);
        if (channelId <= 0) {
            return channelId;
        }
        channelHandle = channelId;
        sessionId = channelId;
        listener.channelId = channelId;
        listener.readyDesc = uri.isMicroBlock()
                ? "mls://127.0.0.1:" + engine.getProxyPort() + "/" + encodeValue(uri.getStreamId()) + "?channel=" + channelId
                : "http://127.0.0.1:" + engine.getProxyPort() + "/" + channelId + "/" + encodeValue(uri.getStreamId()) + ".m3u8";

        ChannelStatsRegistry.ChannelState state = new ChannelStatsRegistry.ChannelState(channelId, 0, encoded, System.nanoTime());
        state.type = uri.isMicroBlock() ? (live ? 1 : 2) : live ? 0 : catchup ? 3 : 4;
        ChannelStatsRegistry.states.add(state);
        return channelId;
    }

    public void release() {
        int channelId = channelHandle;
        Log.i(TAG, "release channel " + channelId);
        if (channelId > 0) {
            JniApiImpl.getInstance().closeChannel(channelId);
            ChannelStatsRegistry.states.removeIf(state -> state.channelId == channelId);
        }
        // The listener's startup timeout and progress timer end with the loader, whether or not
        // its channel opened: a request channel never gets ready, and a channel that never opened
        // has no ready either, so the timeout would otherwise fail the stopped call 30 s later.
        // A ready event still in flight may start the progress again; released ends it.
        listener.released = true;
        listener.handler.removeCallbacksAndMessages(null);
        sessionId = -1;
    }

    private static String encode(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(encodeValue(String.valueOf(entry.getValue())));
        }
        return builder.toString();
    }

    private static String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
