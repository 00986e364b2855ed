/*
 * Runs a stream through the engine and plays its local address with the inherited player.
 * prepareAsync stops any earlier stream, makes a new StreamListener the current one, posts the
 * startup timeout on the engine's event thread and calls RapidAgentSDK.startStream. The listener's
 * ready event parses the channel id from the address, sets it as the data source and prepares the
 * inherited player; engine errors and timeouts go to notifyError. The listener field is the shared
 * state: a listener that is no longer current has its events and timeout ignored. Play states for
 * statistics are written into ChannelStatsRegistry under the channel id.
 */
package com.normerix.stream.rapid.metrics;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.normerix.stream.rapid.RapidAgentCall;
import com.normerix.stream.rapid.RapidAgentSDK;
import com.normerix.stream.rapid.RapidAgentUri;
import com.normerix.stream.rapid.player.DefaultPlayerStatistic;
import com.normerix.stream.rapid.player.RapidMediaPlayer;
import com.normerix.stream.rapid.player.RapidPlayerBuilder;
import com.normerix.stream.rapid.prt.ChannelStatsRegistry;
import com.normerix.stream.rapid.prt.PrtEventListener;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * The player that starts its own stream: prepareAsync starts streamUri through the engine and
 * plays the local address of the ready event. Adaptive streams get a SegmentBandwidthMeter fed
 * with the engine's segment downloads. release and stop stop the stream.
 */
public class StreamingMediaPlayer extends RapidMediaPlayer {
    private static final String TAG = "StreamingMediaPlayer";

    /** the stream could not be started (SDK not initialized, no play address) */
    public static final int ERROR_START_STREAM = -20000;
    /** no ready event within the startup timeout */
    public static final int ERROR_STARTUP_TIMEOUT = -20001;
    /** the engine reported an error event (the event code is the extra); the call reports it */
    public static final int ERROR_ENGINE = -20002;

    /**
     * The play state is stored in the channel's ChannelStatsRegistry state, and only once a
     * channel id above 0 has been parsed from a ready address.
     */
    public static final int PLAY_STATE_PREPARING = 1;
    public static final int PLAY_STATE_PREPARED = 2;
    public static final int PLAY_STATE_PLAYING = 3;
    public static final int PLAY_STATE_PAUSED = 4;

    public RapidAgentUri streamUri;
    public long timeShiftStart;
    public long timeShiftEnd;
    public boolean releaseAsync;
    public boolean cacheDrmInfo;

    /**
     * 0 or less means no startup timeout is posted.
     */
    private volatile long startupTimeoutMs = 0;
    /**
     * -1 until a ready address is parsed; parseChannelId also yields -1 for an address it cannot
     * read.
     */
    private volatile int channelId = -1;
    private volatile SegmentBandwidthMeter segmentMeter;
    /** the listener of the current stream; null when no stream runs */
    private StreamListener listener;
    /** timeouts run on the engine's event thread, so they are ordered with the events */
    private final Handler handler = new Handler(PrtEventListener.workerThread.getLooper());

    public StreamingMediaPlayer(Context context, int playerType, Map<String, String> headers,
                                DefaultPlayerStatistic statistic, RapidPlayerBuilder builder) {
        super(context, playerType, headers, statistic, builder);
    }

    public void setStartupTimeoutMs(long timeoutMs) {
        startupTimeoutMs = timeoutMs;
    }

    /**
     * The address of a streaming player comes from the engine, so a given path is ignored while
     * streamUri is set.
     */
    @Override
    public void setDataSource(String path) throws IOException {
        if (streamUri != null) {
            Log.w(TAG, "setDataSource ignored, playing " + streamUri + ": " + path);
            return;
        }
        super.setDataSource(path);
    }

    @Override
    public void prepareAsync() {
        RapidAgentUri uri = streamUri;
        if (uri == null) {
            Log.w(TAG, "prepareAsync without streamUri, playing the data source");
            super.prepareAsync();
            return;
        }
        // Stopping first clears the old listener, so that stream's late events and its timeout
        // fail isCurrent and are dropped.
        stopStream();
        if (uri.isAdaptiveBitrate()) {
            segmentMeter = new SegmentBandwidthMeter(uri.isMicroBlock(), 3);
            setBandwidthMeter(segmentMeter);
        }
        Log.i(TAG, "prepareAsync " + uri + " startupTimeoutMs=" + startupTimeoutMs
                + " timeShift=" + timeShiftStart + "/" + timeShiftEnd + " cacheDrmInfo=" + cacheDrmInfo);
        StreamListener l = new StreamListener();
        // The listener is made current before startStream, so events that arrive while startStream
        // runs already pass isCurrent.
        synchronized (this) {
            listener = l;
        }
        long timeoutMs = startupTimeoutMs;
        // Posted before startStream, so the timeout also covers the time startStream itself takes.
        if (timeoutMs > 0) {
            handler.postDelayed(l.startupTimeout, timeoutMs);
        }
        try {
            // The call may also reach attach through onPrtStarted; attach ignores null and the
            // call it already holds.
            l.attach(RapidAgentSDK.startStream(uri, l));
        } catch (IOException e) {
            Log.e(TAG, "startStream failed: " + uri, e);
            handler.removeCallbacks(l.startupTimeout);
            // The failure is reported only if no newer prepareAsync or stop has replaced this
            // listener meanwhile.
            if (isCurrent(l)) {
                notifyError(ERROR_START_STREAM, 0);
            }
        }
    }

    @Override
    protected void notifyPrepared() {
        setPlayState(PLAY_STATE_PREPARED);
        super.notifyPrepared();
    }

    @Override
    public void start() {
        super.start();
        // The state moves to playing only if the inherited player really plays after start.
        if (isPlaying()) {
            setPlayState(PLAY_STATE_PLAYING);
        }
    }

    @Override
    public void pause() {
        super.pause();
        int id = channelId;
        // Only a playing channel becomes paused; pausing while preparing leaves the state as it
        // is.
        if (id > 0 && ChannelStatsRegistry.getState(id).playState == PLAY_STATE_PLAYING) {
            setPlayState(PLAY_STATE_PAUSED);
        }
    }

    @Override
    public void stop() {
        // the player ends before the stream, so the statistic still finds the channel
        super.stop();
        stopStream();
    }

    @Override
    public void release() {
        // As in stop, the player is released before the stream ends; with releaseAsync both run on
        // a new thread and release returns at once.
        Runnable releaser = () -> {
            super.release();
            stopStream();
        };
        if (releaseAsync) {
            new Thread(releaser, "StreamingMediaPlayer-release").start();
        } else {
            releaser.run();
        }
    }

    private synchronized boolean isCurrent(StreamListener l) {
        return l == listener;
    }

    /**
     * Taking and clearing the listener under the lock means only one caller gets it to stop, and
     * from then on isCurrent is false for it.
     */
    private void stopStream() {
        StreamListener l;
        synchronized (this) {
            l = listener;
            listener = null;
        }
        if (l != null) {
            // The timeout would find the listener no longer current anyway; removing it just drops
            // the queued runnable.
            handler.removeCallbacks(l.startupTimeout);
            l.stop();
        }
    }

    private void setPlayState(int state) {
        int id = channelId;
        if (id > 0) {
            ChannelStatsRegistry.getState(id).playState = state;
        }
    }

    /**
     * Channel id of a play address: the first path segment of http://127.0.0.1:PORT/CHANNEL/...,
     * the channel query parameter of mls://...?channel=CHANNEL; -1 when none.
     */
    static int parseChannelId(String address) {
        try {
            Uri uri = Uri.parse(address);
            if ("mls".equals(uri.getScheme())) {
                return Integer.parseInt(uri.getQueryParameter("channel"));
            }
            return Integer.parseInt(uri.getPathSegments().get(0));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Listener of one started stream. Events of a stream that is no longer current are dropped;
     * its call is stopped exactly once.
     */
    private final class StreamListener implements RapidAgentSDK.OnPlayListener {
        private RapidAgentCall call;
        private boolean stopped = false;
        private volatile boolean ready = false;

        /**
         * Runs on the event thread; the ready check keeps a timeout that races a ready event from
         * failing a stream that has started.
         */
        final Runnable startupTimeout = () -> {
            if (isCurrent(this) && !ready) {
                Log.e(TAG, "no ready event within " + startupTimeoutMs + "ms: " + streamUri);
                notifyError(ERROR_STARTUP_TIMEOUT, 0);
            }
        };

        /**
         * If stop came before the call was known, stopped is already true, so the call is stopped
         * here as soon as it arrives.
         */
        void attach(RapidAgentCall agentCall) {
            boolean stopNow;
            synchronized (this) {
                if (agentCall == null || agentCall == call) {
                    return;
                }
                call = agentCall;
                stopNow = stopped;
            }
            if (stopNow) {
                RapidAgentSDK.stopStream(agentCall);
            }
        }

        /**
         * Before a call is known, stop only marks the listener stopped and attach stops the call
         * later; the flag makes the stop happen once.
         */
        void stop() {
            RapidAgentCall agentCall;
            synchronized (this) {
                if (stopped) {
                    return;
                }
                stopped = true;
                agentCall = call;
            }
            if (agentCall != null) {
                RapidAgentSDK.stopStream(agentCall);
            }
        }

        @Override
        public void onPrtStarted(RapidAgentCall agentCall) {
            attach(agentCall);
        }

        @Override
        public void onPrtEvent(int eventCode, String service, String message) {
            if (!isCurrent(this)) {
                return;
            }
            switch (eventCode) {
                case RapidAgentSDK.EVENT_PROXY_READY:
                    onReady(service);
                    break;
                // The meter is fed only while the current uri is adaptive.
                case RapidAgentSDK.EVENT_SEGMENT_DOWNLOADED: {
                    SegmentBandwidthMeter meter = segmentMeter;
                    RapidAgentUri uri = streamUri;
                    if (meter != null && uri != null && uri.isAdaptiveBitrate()) {
                        meter.onSegmentDownloaded(service);
                    }
                    break;
                }
                case RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL:
                case RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT:
                case RapidAgentSDK.EVENT_PROXY_NO_SIGNAL:
                case RapidAgentSDK.EVENT_PROXY_VERIFY:
                case RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL:
                case RapidAgentSDK.EVENT_GET_INDEX_FAIL:
                    // Cancelling the timeout here means a failed start reports the engine error
                    // and not a second, later timeout error.
                    handler.removeCallbacks(startupTimeout);
                    Log.e(TAG, String.format(Locale.US, "engine error 0x%x %s %s", eventCode, service, message));
                    notifyError(ERROR_ENGINE, eventCode);
                    break;
                default:
                    Log.d(TAG, String.format(Locale.US, "engine event 0x%x %s %s", eventCode, service, message));
                    break;
            }
        }

        private void onReady(String address) {
            synchronized (this) {
                // A repeated ready event is ignored, so the data source is set and prepared once.
                if (ready) {
                    return;
                }
                ready = true;
            }
            handler.removeCallbacks(startupTimeout);
            Log.i(TAG, "stream ready, play " + address);
            if (TextUtils.isEmpty(address)) {
                notifyError(ERROR_START_STREAM, RapidAgentSDK.EVENT_PROXY_READY);
                return;
            }
            // The channel id is set first because setPlayState writes nothing without an id above
            // 0.
            channelId = parseChannelId(address);
            setPlayState(PLAY_STATE_PREPARING);
            try {
                // The super calls bypass this class's overrides: setDataSource would ignore the
                // address while streamUri is set, and prepareAsync would start a new stream.
                StreamingMediaPlayer.super.setDataSource(address);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "bad play address " + address, e);
                notifyError(ERROR_START_STREAM, RapidAgentSDK.EVENT_PROXY_READY);
                return;
            }
            StreamingMediaPlayer.super.prepareAsync();
        }

        @Override
        public void onPrtMetric(Map<String, String> summary) {
        }

        @Override
        public void onPrtState(Map<String, String> summary) {
            // State summaries reach the statistic only when it is a PlayerStatisticReporter and
            // this stream is still current.
            if (isCurrent(this) && statistic instanceof PlayerStatisticReporter) {
                ((PlayerStatisticReporter) statistic).onStatusChanged(summary);
            }
        }
    }
}
