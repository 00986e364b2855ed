/*
 * Static entry point for the streaming SDK. It loads the native libraries, validates credentials
 * and hands them to a work thread, forwards network, foreground and logging settings to the native
 * engine through JniApiImpl, and starts streams. init must succeed before startStream, which
 * checks ConfigParser.sdkEnabled. The work thread reference is shared by init,
 * setOnUpdateListener, updateUserToken and triggerLogcat. A live source goes straight to
 * callEngine, while every other source first runs requestEngine, whose front-info event starts the
 * real channel on EngineLoader.executor. Engine events reach both the caller's listener, through
 * ListenerWrapper, and the RapidAgentCall, through one PrtEventListener per load.
 */
package com.normerix.stream.rapid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.normerix.stream.rapid.identity.ConfigStore;
import com.normerix.stream.rapid.prt.ChannelStatsRegistry;
import com.normerix.stream.rapid.prt.EngineLoader;
import com.normerix.stream.rapid.prt.ExternalDecryptBridge;
import com.normerix.stream.rapid.prt.PrtEventListener;
import com.stream.prt.NetworkState;
import com.stream.prt.utils.JniApiImpl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RapidAgentSDK {

    private static final String TAG = "RapidAgentSDK";

    // event group define as below
    private static final int EVENT_GROUP_BASE = 0x00001000;
    private static final int EVENT_GROUP_WRAP = 0x00002000;
    private static final int EVENT_GROUP_MDB = 0x00002100;

    /**
     * Each event code ORs a group base with a low index, so EVENT_PROXY_NO_SIGNAL is 0x1001 and
     * EVENT_PROXY_READY is 0x2004.
     */
    public static final int EVENT_PROXY_NO_SIGNAL = EVENT_GROUP_BASE | 0x0001;
    public static final int EVENT_PROXY_VERIFY = EVENT_GROUP_BASE | 0x0002;
    public static final int EVENT_CHANGE_STREAM_NO_SIGNAL = EVENT_GROUP_BASE | 0x0003;
    public static final int EVENT_CHANGE_STREAM_RESTART_PLAYER = EVENT_GROUP_BASE | 0x0004;
    public static final int EVENT_CHANGE_PRT_SERVER_ID = EVENT_GROUP_BASE | 0x0006;
    public static final int EVENT_VIDEO_BUFFER_REACH_MAX_SIZE = EVENT_GROUP_WRAP | 0x0002;
    public static final int EVENT_PROXY_READY = EVENT_GROUP_WRAP | 0x0004;
    public static final int EVENT_FRONT_INFO_TO_PLAY = EVENT_GROUP_WRAP | 0x0005;
    public static final int EVENT_GET_INDEX_FAIL = EVENT_GROUP_WRAP | 0x0007;
    public static final int EVENT_SEGMENT_DOWNLOADED = EVENT_GROUP_WRAP | 0x0008;
    public static final int EVENT_CONNECT_TOKEN_EXPIRED = EVENT_GROUP_MDB | 0x0001;

    /**
     * Channel creation codes sit outside the three groups as plain values from 0x0900 up.
     */
    public static final int EVENT_CREATE_CHANNEL_FAIL = 0x0900;
    public static final int EVENT_CREATE_CHANNEL_TIMEOUT = 0x0901;
    public static final int EVENT_HAS_NO_METRIC = 0x0902;

    //mb define as below
    public static final int EVENT_LIVE_INDEX_CHAN_MISMATCH = 0x2102;
    /**
     * These values overlap the MDB group numerically: 0x2103 equals EVENT_GROUP_MDB | 0x0003.
     */
    public static final int EVENT_LIVE_MICRO_CHAN_DISORDER = 0x2103;
    public static final int EVENT_MB_NOT_AVAILABLE = 0x2104;

    /**
     * Set once the native libraries are initialized, after which every loadLib call, including the
     * one made by init, does nothing.
     */
    private static boolean sHasLoadLib = false;

    public static void loadLib(String bikLib, String prtLib) {
        if (!sHasLoadLib) {
            // Null names become empty strings before they reach JniApiImpl.init, so init can pass
            // null for both.
            if (bikLib == null) bikLib = "";
            if (prtLib == null) prtLib = "";
            Log.i(TAG, "init module bik='" + bikLib + "', prt='" + prtLib + "'.");
            JniApiImpl.init(bikLib, prtLib);
            sHasLoadLib = true;
        }
    }

    /**
     * init work path.
     *
     * @param path work path
     */
    public static void initWorkPath(@NonNull String path) {
        AppInfo.setWorkPath(path);
    }


    /**
     * set device data
     *
     * @param info map value include deviceType, userType, brand, model. all of them must be string
     */
    public static void setDeviceInfo(@NonNull Map<String, Object> info) {
        // Each value is cast to String, and a non-string value throws ClassCastException, which is
        // only logged. Fields assigned before the failure keep their new values and the rest stay
        // unchanged.
        try {
            AppInfo.deviceTypeName = (String) info.get("deviceType");
            AppInfo.userType = (String) info.get("userType");
            AppInfo.brand = (String) info.get("brand");
            AppInfo.model = (String) info.get("model");
        } catch (Exception e) {
            Log.e(TAG, "setDeviceInfo error:" + e.getMessage());
        }
    }

    /**
     * init sdk without extra param, the result is reported through listener.
     */
    public static void init(Context context,
                            int platform,
                            @NonNull String appName,
                            @NonNull String vnoId,
                            @NonNull String secretKey,
                            @NonNull String vnoToken,
                            @NonNull String userToken,
                            @NonNull String uid,
                            @NonNull String configServer,
                            OnInitListener listener) {
        // Delegates with appExtra set to null.
        init(context, platform, appName, vnoId, null, secretKey, vnoToken, userToken, uid, configServer, listener);
    }

    /**
     * init sdk, the result is reported through listener.
     * a work thread is started when all params are valid.
     */
    public static void init(Context context,
                            int platform,
                            @NonNull String appName,
                            @NonNull String vnoId,
                            String appExtra,
                            @NonNull String secretKey,
                            @NonNull String vnoToken,
                            @NonNull String userToken,
                            @NonNull String uid,
                            @NonNull String configServerUrl,
                            OnInitListener listener) {
        // Checks run in order and stop at the first empty argument, so the listener hears of one
        // problem per call and no thread starts. With a null listener the failure is silent.
        Log.i(TAG, "start init sdk version " + sdkVersionName() + ", vno:" + vnoId + ", debug:" + false);
        if (TextUtils.isEmpty(appName)) {
            if (listener != null) {
                listener.onInit(false, "app name is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(vnoId)) {
            if (listener != null) {
                listener.onInit(false, "vno id is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(secretKey)) {
            if (listener != null) {
                listener.onInit(false, "secret key is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(vnoToken)) {
            if (listener != null) {
                listener.onInit(false, "vno token is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(userToken)) {
            if (listener != null) {
                listener.onInit(false, "user token is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            if (listener != null) {
                listener.onInit(false, "uid is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(configServerUrl)) {
            if (listener != null) {
                listener.onInit(false, "server url is invalid");
            }
            return;
        }

        // Clears the enabled flag and the checksum before the new work thread is created, so
        // startStream throws until the flag is set again.
        uninit();
        loadLib(null, null);

        // Any previous work thread is quit before it is replaced, so a repeated init leaves only
        // one thread in the static field.
        if (sRapidAgentWorkThread != null) {
            sRapidAgentWorkThread.quitSafely();
            sRapidAgentWorkThread = null;
        }

        sRapidAgentWorkThread = new RapidWorkThread(context, platform, appName, vnoId, appExtra, secretKey, vnoToken, userToken, uid, configServerUrl);
        // The listener is attached before start, so the thread has it from its first run.
        sRapidAgentWorkThread.initListener = listener;
        sRapidAgentWorkThread.start();

        Log.i(TAG, "waiting init work finished");
    }

    public static void uninit() {
        // After this, startStream throws IOException; existing calls are not stopped here.
        ConfigParser.sdkEnabled = false;
        ConfigParser.checksum = null;
    }

    public static void setOnUpdateListener(OnUpdateListener listener) {
        // Before init has created a work thread the listener is dropped, not stored for later.
        if (sRapidAgentWorkThread != null) {
            sRapidAgentWorkThread.updateListener = listener;
        }
    }

    /**
     * update the user token and trigger a config update again when the last one failed.
     */
    public static void updateUserToken(String userToken) {
        Log.i(TAG, "updateUserToken");

        // The token is stored even when no refresh is pending, so it is in place for later config
        // requests.
        AppInfo.userToken = userToken;

        // recover the stopped config update
        if (sRapidAgentWorkThread != null) {
            RapidWorkThread workThread = sRapidAgentWorkThread;
            // Acts only when the previous refresh failed. compareAndSet clears the flag before the
            // handler checks, so if the handler is not ready or a refresh is running, this call
            // only logs and the flag stays cleared.
            if (workThread.refreshFailed.compareAndSet(true, false)) {
                Log.i("RapidAgentWorkThread", "triggerUpdate");
                if (workThread.workHandler == null) {
                    Log.e("RapidAgentWorkThread", "please waiting for the work thread prepared");
                } else if (workThread.refreshing.get()) {
                    Log.w("RapidAgentWorkThread", "updating config now");
                } else {
                    // message 120 runs the config update on the work thread
                    workThread.workHandler.removeMessages(120);
                    workThread.workHandler.sendEmptyMessage(120);
                }
            }

        }
    }

    /**
     * set app network type
     */
    public static void setNetworkState(int state) {
        Log.i(TAG, "setNetworkState " + state);
        // Values outside 0 to 4 fall to default and are ignored. Every known state sends the
        // matching NetworkState together with the current ConfigStore token.
        switch (state) {
            default:
                break;
            case NETWORK_STATE_ETHERNET: {
                String token = ConfigStore.getToken();
                JniApiImpl.getInstance().setNetworkState(NetworkState.ETHERNET, token);
                break;
            }
            case NETWORK_STATE_WIFI: {
                String token = ConfigStore.getToken();
                JniApiImpl.getInstance().setNetworkState(NetworkState.WIFI, token);
                break;
            }
            case NETWORK_STATE_MOBILE: {
                String token = ConfigStore.getToken();
                JniApiImpl.getInstance().setNetworkState(NetworkState.MOBILE, token);
                break;
            }
            case NETWORK_STATE_DISCONNECTED: {
                String token = ConfigStore.getToken();
                JniApiImpl.getInstance().setNetworkState(NetworkState.DISCONNECTED, token);
                break;
            }
            case NETWORK_STATE_UNKNOWN: {
                String token = ConfigStore.getToken();
                JniApiImpl.getInstance().setNetworkState(NetworkState.UNKNOWN, token);
                break;
            }
        }
    }

    public static void setForeBackgroundState(boolean isForeground) {
        Log.i(TAG, "setForeBackgroundState " + isForeground);
        // The engine takes 0 for foreground and 1 for background.
        int foreBackgroundState = 0;
        if (!isForeground) {
            foreBackgroundState = 1;
        }
        JniApiImpl.getInstance().setRunningMode(foreBackgroundState);
    }

    public static void setPrtEngineLog(boolean writeToConsole, int fileSizeMB) {
        // Both values go straight to the engine without range checks.
        JniApiImpl.getInstance().setLog(writeToConsole, fileSizeMB);
    }

    /**
     * start a stream for the uri.
     *
     * @param agentUri stream to start
     * @param listener player callback
     * @throws IOException when the sdk is not initialized
     */
    public synchronized static RapidAgentCall startStream(RapidAgentUri agentUri, OnPlayListener listener) throws IOException {
        // init clears this flag through uninit, so calling startStream right after init throws
        // unless the flag has been set again since.
        if (ConfigParser.sdkEnabled) {
            return startupEngine(agentUri, listener);
        }
        throw new IOException("must init sdk first");
    }

    /**
     * stop the stream of the call.
     *
     * @param agentCall the unique object for channel.
     */
    public synchronized static void stopStream(@NonNull RapidAgentCall agentCall) {
        // Runs under the class lock, so it cannot interleave with startStream.
        agentCall.shutdown();
    }

    /**
     * set http client type
     *
     * @param clientType one of the http client types
     * @see #HTTP_CLIENT_TYPE_DEFAULT
     * @see #HTTP_CLIENT_TYPE_OKHTTP
     * @see #HTTP_CLIENT_TYPE_PCT
     */
    public static void setHttpClientType(int clientType) {
        // Unknown values leave HttpTransport.clientType unchanged.
        switch (clientType) {
            default:
                break;
            case HTTP_CLIENT_TYPE_DEFAULT:
                HttpTransport.clientType = HttpTransport.ClientType.Default;
                break;
            case HTTP_CLIENT_TYPE_OKHTTP:
                HttpTransport.clientType = HttpTransport.ClientType.OkHttp;
                break;
            case HTTP_CLIENT_TYPE_PCT:
                HttpTransport.clientType = HttpTransport.ClientType.PCT;
                break;
        }
    }


    public static void setExternalDecrypt(RapidAgentExternalDecrypt decrypt) {
        // Kept in one static field, so a single decryptor serves every stream started afterwards.
        ExternalDecryptBridge.delegate = decrypt;
    }

    public static String sdkVersionName() {
        return "30003_a1ec1220";
    }

    public static String engineVersionName() {
        // The engine is asked on each call; the result is not cached.
        return JniApiImpl.getInstance().getVersion();
    }

    private synchronized static RapidAgentCall startupEngine(RapidAgentUri agentUri, OnPlayListener playListener) throws IOException {
        // Micro-block is switched off for goose DRM, so the stream still starts, only without
        // micro-block.
        if (agentUri.isMicroBlock() && agentUri.getDrmType() == RapidAgentSource.DRM_TYPE_GOOSE) {
            agentUri.setMicroBlock(false, 0);
            Log.w(TAG, "startupEngine: mb is not support goose drm now");
        }

        RapidAgentCall agentCall = new RapidAgentCall(agentUri);
        // The caller receives the call object before any status change or engine load, so it holds
        // a handle even if loading throws.
        if (playListener != null) {
            playListener.onPrtStarted(agentCall);
        }
        agentCall.updateStatus(RapidAgentCall.Status.IDLE);
        // Live sources connect at once. Other sources first load a request engine that must report
        // front info.
        if (agentUri instanceof RapidAgentLiveUri) {
            callEngine(agentUri, playListener, agentCall);
        } else {
            requestEngine(agentUri, playListener, agentCall);
        }
        return agentCall;
    }

    private synchronized static void requestEngine(RapidAgentUri agentUri, OnPlayListener playListener, RapidAgentCall agentCall) throws IOException {
        Log.i(TAG, "requestEngine agentUri=" + agentUri);
        // This engine's role here is to deliver EVENT_FRONT_INFO_TO_PLAY. That event is consumed
        // rather than forwarded, and it triggers the real channel.
        agentCall.updateStatus(RapidAgentCall.Status.REQUESTING);
        EngineLoader loader = new EngineLoader();
        PrtEventListener listener = new PrtEventListener();
        listener.addPlayListener(new ListenerWrapper(playListener) {
            @Override
            public void onPrtEvent(int subType, String subPath, String message) {
                if (subType == EVENT_FRONT_INFO_TO_PLAY) {
                    // front info arrives as key=value pairs joined by '&'
                    Map<String, String> frontInfo = new LinkedHashMap<>();
                    if (!TextUtils.isEmpty(subPath)) {
                        // Example: "a=1&b=&c=2=3&d=4" gives {a=1, d=4}. "b=" splits to one piece
                        // and "c=2=3" to three, and only exact pairs are kept, in arrival order.
                        for (String eachParams : subPath.split("&")) {
                            if (!TextUtils.isEmpty(eachParams)) {
                                String[] eachParam = eachParams.split("=");
                                if (eachParam.length == 2) {
                                    frontInfo.put(eachParam[0], eachParam[1]);
                                }
                            }
                        }
                    }
                    // The channel starts on EngineLoader.executor rather than inside the event
                    // callback.
                    Runnable runnable = () -> startVodChannel(agentCall, agentUri, frontInfo, playListener);
                    EngineLoader.executor.execute(runnable);
                } else {
                    // Every other event goes to the caller's listener through the wrapper.
                    super.onPrtEvent(subType, subPath, message);
                }
            }

            // Front info is attached only for the duration of callEngine and cleared afterwards,
            // so a later load of the same uri runs without it. An IOException is printed and not
            // reported to the listener.
            static void startVodChannel(RapidAgentCall agentCall, RapidAgentUri agentUri, Map<String, String> frontInfo, OnPlayListener playListener) {
                Log.i(TAG, "start vod channel with front info");
                agentCall.updateStatus(RapidAgentCall.Status.REQUESTED);
                agentUri.setFrontInfo(frontInfo);
                try {
                    callEngine(agentUri, playListener, agentCall);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                agentUri.setFrontInfo(null);
            }
        });
        listener.addPlayListener(agentCall);
        // The load result and its loader are kept on the call as its request engine.
        agentCall.setRequestEngine(loader.load(agentUri, listener), loader);
    }

    private synchronized static void callEngine(RapidAgentUri agentUri, OnPlayListener playListener, RapidAgentCall agentCall) throws IOException {
        Log.i(TAG, "callEngine agentUri=" + agentUri);
        agentCall.updateStatus(RapidAgentCall.Status.CALLING);
        EngineLoader loader = new EngineLoader();
        PrtEventListener listener = new PrtEventListener();
        listener.addPlayListener(new ListenerWrapper(playListener));
        listener.addPlayListener(agentCall);
        // The channel id is stored on the call even when it is zero or negative. Only a positive
        // id marks the call CONNECTED; otherwise the status stays CALLING.
        int channelId = loader.load(agentUri, listener);
        agentCall.setCallEngine(channelId, loader);
        if (channelId > 0) {
            agentCall.updateStatus(RapidAgentCall.Status.CONNECTED);
            // Catchup and vod channels get a synthetic EVENT_PROXY_READY sent through the same
            // listener, so both the caller and the call see it as if the engine had sent it.
            if ((agentUri instanceof RapidAgentCatchupUri) || agentUri instanceof RapidAgentVodUri) {
                Log.i(TAG, "notify a dummy proxy ready event");
                listener.onEvent(channelId, EVENT_PROXY_READY, null, null);
            }
            // Stats for the channel are stamped with the call's start time.
            ChannelStatsRegistry.getState(channelId).timestamp = agentCall.getStartTime();
        }
    }


    /**
     * volatile because several unsynchronized static methods read it while init replaces it.
     */
    private static volatile RapidWorkThread sRapidAgentWorkThread;

    public static void triggerLogcat(int state, int size) {
        // Does nothing until init has created a work thread.
        if (sRapidAgentWorkThread != null) {
            sRapidAgentWorkThread.startLogcatDelayed(state, size);
        }
    }


    /**
     * Values accepted by setHttpClientType.
     */
    public final static int HTTP_CLIENT_TYPE_DEFAULT = 0;
    public final static int HTTP_CLIENT_TYPE_OKHTTP = 1;
    public final static int HTTP_CLIENT_TYPE_PCT = 2;


    public static final int GATEWAY_ERROR_UNKNOWN = -1;
    public static final int GATEWAY_ERROR_TOKEN_EXPIRED = 400;

    public static final int DEVICE_PLATFORM_UNKNOWN = 0;
    public static final int DEVICE_PLATFORM_BOX = 1;
    public static final int DEVICE_PLATFORM_PHONE = 2;

    /**
     * Values accepted by setNetworkState; any other value is ignored.
     */
    public final static int NETWORK_STATE_ETHERNET = 0;
    public final static int NETWORK_STATE_WIFI = 1;
    public final static int NETWORK_STATE_MOBILE = 2;
    public final static int NETWORK_STATE_DISCONNECTED = 3;
    public final static int NETWORK_STATE_UNKNOWN = 4;

    /**
     * Only onPrtEvent, onPrtMetric and onPrtState must be implemented. The rest default to no-ops
     * and a cache time of 0.
     */
    public interface OnPlayListener {

        default void onPrtStarted(RapidAgentCall agentCall) {

        }

        /**
         * engine event
         *
         * @param eventCode event type and error code
         */
        void onPrtEvent(int eventCode, String service, String message);

        /**
         * playing stats
         */
        void onPrtMetric(Map<String, String> summary);

        /**
         * engine state change
         */
        void onPrtState(Map<String, String> summary);


        default void onPrtProgress() {

        }

        default int getPrtPlayerCacheTime(int total) {
            return 0;
        }

    }

    /**
     * listener for updating sdk config
     */
    public interface OnUpdateListener {
        /**
         * @param errorCode error code
         * @param message   update failed message
         */
        void onUpdateError(int errorCode, String message);
    }

    /**
     * listener for sdk init result
     */
    public interface OnInitListener {
        /**
         * @param success  result for sdk init
         * @param feedback when success is false, show the error info
         */
        void onInit(boolean success, String feedback);
    }

    /**
     * Forwards each callback to an optional delegate and skips it when null, so the SDK can wrap a
     * null listener. onPrtStarted is not forwarded and uses the empty default.
     */
    public static class ListenerWrapper implements OnPlayListener {

        public final OnPlayListener delegate;

        public ListenerWrapper(OnPlayListener listener) {
            this.delegate = listener;
        }

        @Override
        public void onPrtEvent(int eventCode, String service, String message) {
            if (delegate != null) {
                delegate.onPrtEvent(eventCode, service, message);
            }
        }

        @Override
        public void onPrtMetric(Map<String, String> summary) {
            if (delegate != null) {
                delegate.onPrtMetric(summary);
            }
        }

        @Override
        public void onPrtState(Map<String, String> summary) {
            if (delegate != null) {
                delegate.onPrtState(summary);
            }
        }

        @Override
        public void onPrtProgress() {
            if (delegate != null) {
                delegate.onPrtProgress();
            }
        }

        @Override
        public int getPrtPlayerCacheTime(int total) {
            // With no delegate the cache time is 0, matching the interface default.
            return delegate != null ? delegate.getPrtPlayerCacheTime(total) : 0;
        }

    }

}
