/*
 * Receives native PRT callbacks and relays them to registered play listeners on one shared worker
 * thread. Each instance arms a startup timeout when built. The first ready event cancels it and
 * starts a progress tick every 10 seconds, while failure events only cancel it. Events are
 * filtered by channelId, ready and front-info are passed on once, and server changes are
 * rewritten. A metric also raises a server-change event when its resolved tracker server differs
 * from the last one. The listener list is copied before each post, so a listener added later
 * misses deliveries already queued.
 */
package com.normerix.stream.rapid.prt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;

import androidx.annotation.NonNull;

import com.normerix.stream.rapid.RapidAgentSDK;
import com.normerix.stream.rapid.config.CommonConfig;
import com.stream.prt.JniPrtListener;
import com.stream.prt.PrtMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PrtEventListener implements JniPrtListener {
    /**
     * One thread shared by every instance; run is overridden only to log entering and leaving the
     * loop.
     */
    public static final HandlerThread workerThread = new HandlerThread("DefaultJniPrtListener") {
        @Override public void run() {
            Log.i("DefaultJniPrtListener", "enter work thread");
            super.run();
            Log.i("DefaultJniPrtListener", "quit work thread");
        }
    };
    static {
        workerThread.start();
        // logs messages that block the worker thread for too long
        workerThread.getLooper().setMessageLogging(new Printer() {
            private long startNanos = 0;
            @Override
            public void println(String x) {
                if (x.contains(">>>>>")) {
                    startNanos = System.nanoTime();
                } else {
                    // A gap over 500 ms is logged as a warning with the message line; maxBlockMs
                    // keeps the longest gap seen.
                    long elapsedNanos = System.nanoTime() - startNanos;
                    long elapsedMs = elapsedNanos / 1000 / 1000;
                    if (elapsedMs > 500) {
                        Log.w(workerThread.getName(), x + ", block " + elapsedMs + "ms");
                    }
                    maxBlockMs = Math.max(maxBlockMs, elapsedMs);
                }
            }
        });
    }

    public static long maxBlockMs = 0;

    /**
     * Static, so shared by every instance: the tracker server id from the last handled metric, and
     * the desc from the last server-change event.
     */
    public static volatile String lastTrServerId;
    public static volatile String lastDesc;

    public final Handler handler;
    /**
     * Let the ready and front-info events through at most once per instance, even when they arrive
     * from several threads.
     */
    public final AtomicBoolean frontNotified = new AtomicBoolean();
    public final AtomicBoolean readyNotified = new AtomicBoolean();

    public final List<RapidAgentSDK.OnPlayListener> playListeners = new CopyOnWriteArrayList<>();

    /**
     * Must match incoming events: onEvent drops events for any other channel, and the field is 0
     * until assigned.
     */
    public int channelId;
    /**
     * Replaces the params of the ready event handed to listeners.
     */
    public String readyDesc;
    /** Set by EngineLoader.release; ends the progress ticks. */
    public volatile boolean released;

    /**
     * Duplicates are ignored. The list is copy-on-write, so adding a listener never disturbs a
     * copy being iterated.
     */
    public void addPlayListener(RapidAgentSDK.OnPlayListener playListener) {
        if (playListeners.contains(playListener)) {
            return;
        }
        playListeners.add(playListener);

        Log.i(workerThread.getName(), "addPlayListener " + playListener
                + ", current size=" + playListeners.size());
    }

    public PrtEventListener() {
        // Every listener delivery below runs on this worker-thread handler, in posting order.
        handler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // Message 1 is the startup timeout. Unless a ready or terminal event cancels it
                // first, it is reported as EVENT_CREATE_CHANNEL_TIMEOUT.
                if (msg.what == 1) {
                    PrtEventListener.this.onEvent(channelId,
                            RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT, "", "startup timeout");
                } else if (msg.what == 2) {
                    // Message 2 reschedules itself every 10 s until the listener is released.
                    removeMessages(2);
                    if (released) {
                        return;
                    }
                    // Removing before re-sending keeps at most one tick pending, even if a ready
                    // event and a tick overlap.
                    sendEmptyMessageDelayed(2, 10 * 1000);

                    List<RapidAgentSDK.OnPlayListener> proxyListeners =
                            new ArrayList<>(playListeners);
                    for (RapidAgentSDK.OnPlayListener opl : proxyListeners) {
                        opl.onPrtProgress();
                    }
                }
            }
        };
        // The timeout runs from construction; with a configured 15 s it fires after 15000 ms.
        handler.sendEmptyMessageDelayed(1, CommonConfig.getStartupTimeoutSeconds() * 1000L);
    }

    // ------------- impl JniPrtListener -------------------------------------

    @Override
    public int onDataAvail(int channelId, int streamType, byte[] data) {
        // The data callbacks only log at verbose level and return 0; they handle no data.
        Log.v(workerThread.getName(), "onDataAvail 1");
        return 0;
    }

    @Override
    public int onDataAvail(int channelId, int streamType, byte[] data, int a, int b) {
        Log.v(workerThread.getName(), "onDataAvail 2");
        return 0;
    }

    @Override
    public int onDataAvail(int channelId, int streamType, byte[] data, int a, int b, long timestamp) {
        Log.v(workerThread.getName(), "onDataAvail 3");
        return 0;
    }

    @Override
    public int onDataAvail(int channelId, int streamType, int msgId, byte[] bytes, long l, int i1) {
        Log.v(workerThread.getName(), "onDataAvail 4");
        return 0;
    }

    @Override
    public int onCheckRecvDataBuffer(int channelId, int streamType, int trackVersion, long timestamp) {
        Log.d(workerThread.getName(), "onCheckRecvDataBuffer");
        return 0;
    }

    @Override
    public int onMetric(int channelId, PrtMetric prtMetric) {
        Log.d(workerThread.getName(), "prtMetric");
        return 0;
    }

    @Override
    public void onVersion(String s) {
        Log.d(workerThread.getName(), "onVersion");
    }

    @Override
    public void onNatReq(int i, String s, int i1) {
        Log.d(workerThread.getName(), "onNatReq");
    }

    @Override
    public int getPlayerCacheTime(int channelId) {
        Log.d(workerThread.getName(), "getPlayerCacheTime");

        // Asks listeners newest-added first and stops at the first positive value. If none is
        // positive, the result is the oldest listener's value, which may be 0 or negative, and 0
        // when there are no listeners.
        int retval = 0;

        List<RapidAgentSDK.OnPlayListener> currentListeners =
                new ArrayList<>(playListeners);

        for (int i = currentListeners.size() - 1; i >= 0; --i) {
            RapidAgentSDK.OnPlayListener opl = currentListeners.get(i);
            retval = opl.getPrtPlayerCacheTime(channelId);
            if (retval > 0) {
                break;
            }
        }

        return retval;
    }

    @Override
    public int onState(int channelId, Map<String, String> stateMap) {
        List<RapidAgentSDK.OnPlayListener> proxyListeners =
                new ArrayList<>(playListeners);
        // Returns 0 at once on the caller's thread; delivery happens later on the worker thread.
        handler.post(() -> {
            for (RapidAgentSDK.OnPlayListener opl : proxyListeners) {
                opl.onPrtState(stateMap);
            }
        });
        return 0;
    }

    @Override
    public void onEvent(int channelId, int event, String params, String desc) {
        Log.d(workerThread.getName(), String.format(Locale.US,
                "onEvent channelId=%d,event=0x%x,params=%s,desc=%s", channelId, event, params, desc));

        // these events are not forwarded to the listeners
        if (event == 4101
                || event == 8198) {
            return;
        }

        if (channelId != this.channelId) {
            return;
        }

        switch (event) {
            case RapidAgentSDK.EVENT_PROXY_READY:
                // A second ready event is dropped. The first one records readyNanos, which is kept
                // only if the channel is registered.
                if (!readyNotified.compareAndSet(false, true)) {
                    Log.w(workerThread.getName(), "has notify ready message");
                    return;
                } else {
                    ChannelStatsRegistry.ChannelState channelState = ChannelStatsRegistry.getState(channelId);
                    channelState.readyNanos = System.nanoTime();
                }

                params = readyDesc;

                handler.removeMessages(1);
                // Ticks start 13 s after ready and then repeat every 10 s from the handler.
                handler.sendEmptyMessageDelayed(2, 13 * 1000);
                break;
            case RapidAgentSDK.EVENT_CHANGE_STREAM_RESTART_PLAYER:
                // Before ready, a restart request is dropped. After ready, control falls through
                // and cancels the timeout like the failure events below.
                if (!readyNotified.get()) {
                    Log.w(workerThread.getName(), "should not notify restart player msg before ready");
                    return;
                }
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL:
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT:
            case RapidAgentSDK.EVENT_PROXY_NO_SIGNAL:
            case RapidAgentSDK.EVENT_PROXY_VERIFY:
            case RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL:
            case RapidAgentSDK.EVENT_GET_INDEX_FAIL:
                handler.removeMessages(1);
                break;
            case RapidAgentSDK.EVENT_FRONT_INFO_TO_PLAY:
                if (!frontNotified.compareAndSet(false, true)) {
                    Log.w(workerThread.getName(), "has notify front message");
                    return;
                }
                break;
            case RapidAgentSDK.EVENT_CHANGE_PRT_SERVER_ID:
                String errDesc = "";
                // Takes the desc value from an &-separated list, e.g. code=3&desc=lost gives lost;
                // empty when there is none.
                if (!TextUtils.isEmpty(params)) {
                    String[] split = params.split("&");
                    for (String keyValue : split) {
                        if (keyValue.startsWith("desc=")) {
                            errDesc = keyValue.substring(5);
                            break;
                        }
                    }
                }

                params = errDesc;
                // The second argument becomes the last metric's tracker server id, null before any
                // metric arrives.
                desc = lastTrServerId;

                lastDesc = errDesc;
                break;
            default:
                break;
        }

        // Final copies for the lambda, since params and desc may have been replaced above.
        final String finalParams = params;
        final String finalDesc = desc;

        List<RapidAgentSDK.OnPlayListener> proxyListeners =
                new ArrayList<>(playListeners);
        handler.post(() -> {
            for (RapidAgentSDK.OnPlayListener opl : proxyListeners) {
                opl.onPrtEvent(event, finalParams, finalDesc);
            }
        });
    }

    @Override
    public int onMetric(int channelId, Map<String, String> map) {
        Log.d(workerThread.getName(), "onMetric " + map);

        // Null when trAddr is missing, "unknown" when no cache knows the address.
        String trServerId = ProtocolUtil.resolveName(map.get("trAddr"));

        List<RapidAgentSDK.OnPlayListener> proxyListeners =
                new ArrayList<>(playListeners);
        handler.post(() -> {
            for (RapidAgentSDK.OnPlayListener opl : proxyListeners) {
                // A server change is announced as EVENT_CHANGE_PRT_SERVER_ID with lastDesc before
                // the metric. lastTrServerId is updated only after the loop, so every listener sees
                // the change.
                if (!TextUtils.equals(lastTrServerId, trServerId)) {
                    opl.onPrtEvent(RapidAgentSDK.EVENT_CHANGE_PRT_SERVER_ID, lastDesc, trServerId);
                }
                opl.onPrtMetric(map);
            }
            // Written on the worker thread, where every metric delivery runs, so each comparison
            // sees the server id of the metric posted before it.
            lastTrServerId = trServerId;
        });
        return 0;
    }
}
