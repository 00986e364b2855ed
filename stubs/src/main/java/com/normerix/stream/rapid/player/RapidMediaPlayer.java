/*
 * Stand-in for the player library's media player (a renderer, not rebuilt here). It renders
 * nothing: it keeps and logs what it is given (data source, headers, DRM info, rebuild settings,
 * bandwidth meter) and calls its statistic and listeners at the moments a player would. Prepare
 * completes at once, on the calling thread's looper when it has one, else on a new thread; the
 * first start after a prepare counts as the first render.
 */
package com.normerix.stream.rapid.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.common.abr.BandwidthMeter;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class RapidMediaPlayer implements RapidAgentPlayer, IRapidMediaPlayer {
    private static final String TAG = "RapidMediaPlayer";

    /** what of onInfo for the first rendered frame */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    private static volatile boolean preloaded = false;

    protected final Context context;
    protected final Map<String, String> headers;
    protected final DefaultPlayerStatistic statistic;
    protected final RapidPlayerBuilder builder;
    private final int playerType;

    private volatile String dataSource;
    private volatile BandwidthMeter bandwidthMeter;
    private boolean rebuildEnabled;
    private String customRebuildEvent;

    // state, guarded by this
    private int prepareGeneration = 0;
    private boolean preparing = false;
    private boolean prepared = false;
    private boolean startPending = false;
    private boolean playing = false;
    private boolean rendered = false;
    private boolean active = false;
    private boolean released = false;
    private long prepareNanos;
    private long preparedNanos;

    private volatile OnPreparedListener onPreparedListener;
    private volatile OnErrorListener onErrorListener;
    private volatile OnInfoListener onInfoListener;

    public RapidMediaPlayer(Context context, int playerType, Map<String, String> headers,
                            DefaultPlayerStatistic statistic, RapidPlayerBuilder builder) {
        this.context = context;
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
        this.statistic = statistic != null ? statistic : new DefaultPlayerStatistic();
        this.builder = builder;
        int type = playerType;
        if (type == 0 && builder != null && builder.getDefaultPlayerType() > 0) {
            type = builder.getDefaultPlayerType();
        }
        if (type <= 0) {
            type = PLAYER_TYPE_IJK;
        }
        this.playerType = type;
        Log.i(TAG, "create type=" + type + " (asked " + playerType + ") headers=" + this.headers
                + " builder=" + builder);
        this.statistic.setPlayerType(type, versionCode());
    }

    /**
     * Warms up the decoders with the ranks the last session probed.
     */
    public static void preload(Context context, int h264Rank, int h265Rank) {
        Log.i(TAG, "preload h264Rank=" + h264Rank + " h265Rank=" + h265Rank
                + (preloaded ? " (again)" : ""));
        preloaded = true;
    }

    private static int versionCode() {
        try {
            return Integer.parseInt(IjkMediaPlayer.getVersion().split("_")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getPlayerType() {
        return playerType;
    }

    public void setDrmInfo(int drmType, boolean secureDecode, String licenseUrl, Map<String, String> headers,
                           String method, byte[] offlineKeySetId, String offlineInitInfo) {
        Log.i(TAG, "setDrmInfo type=" + drmType + " secure=" + secureDecode + " license=" + licenseUrl
                + " headers=" + headers + " method=" + method
                + " offlineKeySetId=" + (offlineKeySetId == null ? "null" : offlineKeySetId.length + " bytes")
                + " offlineInitInfo=" + offlineInitInfo);
    }

    public void enableRebuildFeature(boolean enable) {
        rebuildEnabled = enable;
        Log.i(TAG, "enableRebuildFeature " + enable);
    }

    public void setCustomRebuildEvent(String event) {
        customRebuildEvent = event;
        Log.i(TAG, "setCustomRebuildEvent " + event);
    }

    public void setBandwidthMeter(BandwidthMeter meter) {
        bandwidthMeter = meter;
        Log.i(TAG, "setBandwidthMeter " + meter + " estimate=" + (meter != null ? meter.getBitrateEstimate() : -1));
    }

    public BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (path == null) {
            throw new IOException("null data source");
        }
        Log.i(TAG, "setDataSource " + path + " headers=" + headers);
        dataSource = path;
        statistic.setDataSource(Uri.parse(path));
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        final int generation;
        synchronized (this) {
            if (released) {
                Log.w(TAG, "prepareAsync after release");
                return;
            }
            if (dataSource == null) {
                throw new IllegalStateException("prepareAsync without a data source");
            }
            generation = ++prepareGeneration;
            preparing = true;
            prepared = false;
            rendered = false;
            active = true;
            prepareNanos = System.nanoTime();
        }
        BandwidthMeter meter = bandwidthMeter;
        Log.i(TAG, "prepareAsync " + dataSource + " rebuild=" + rebuildEnabled + "/" + customRebuildEvent
                + " bandwidth=" + (meter != null ? meter.getBitrateEstimate() : -1));
        statistic.prepareAsync();
        Runnable prepareDone = () -> {
            synchronized (RapidMediaPlayer.this) {
                if (released || generation != prepareGeneration || !preparing) {
                    return;
                }
                preparing = false;
                prepared = true;
                preparedNanos = System.nanoTime();
            }
            notifyPrepared();
        };
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(prepareDone);
        } else {
            new Thread(prepareDone, "RapidMediaPlayer-prepare").start();
        }
    }

    /**
     * Called once a prepare completes, then starts playing when start came first.
     */
    protected void notifyPrepared() {
        Log.i(TAG, "onPrepared " + this);
        OnPreparedListener listener = onPreparedListener;
        if (listener != null) {
            listener.onPrepared(this);
        }
        boolean startNow;
        synchronized (this) {
            startNow = startPending && prepared;
        }
        if (startNow) {
            start();
        }
    }

    @Override
    public void start() {
        long prepareAt;
        long preparedAt;
        synchronized (this) {
            if (released) {
                Log.w(TAG, "start after release");
                return;
            }
            if (!prepared) {
                // started before prepared: play as soon as the prepare completes
                startPending = true;
                Log.i(TAG, "start before prepared, pending");
                return;
            }
            startPending = false;
            playing = true;
            if (rendered) {
                return;
            }
            rendered = true;
            prepareAt = prepareNanos;
            preparedAt = preparedNanos;
        }
        long now = System.nanoTime();
        BandwidthMeter meter = bandwidthMeter;
        Log.i(TAG, "first render " + dataSource + " bandwidth=" + (meter != null ? meter.getBitrateEstimate() : -1));
        statistic.onInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0, "");
        OnInfoListener listener = onInfoListener;
        if (listener != null) {
            listener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        JSONObject startup = new JSONObject();
        try {
            startup.put("player_type", playerType);
            startup.put("prepare_ms", (preparedAt - prepareAt) / 1000000L);
            startup.put("first_render_ms", (now - prepareAt) / 1000000L);
        } catch (JSONException e) {
            Log.w(TAG, "startup info", e);
        }
        statistic.startupPerformance(startup);
    }

    @Override
    public void pause() {
        synchronized (this) {
            startPending = false;
            playing = false;
        }
        Log.i(TAG, "pause");
    }

    @Override
    public void stop() {
        Log.i(TAG, "stop");
        if (halt()) {
            statistic.onCompletion();
        }
    }

    /**
     * Ends the current playback; true when one was going on.
     */
    private synchronized boolean halt() {
        prepareGeneration++;
        preparing = false;
        prepared = false;
        startPending = false;
        playing = false;
        boolean wasActive = active;
        active = false;
        return wasActive;
    }

    @Override
    public void release() {
        long start = System.nanoTime();
        boolean wasActive;
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            wasActive = halt();
        }
        if (wasActive) {
            statistic.onCompletion();
        }
        Log.i(TAG, "release " + this);
        statistic.releasePerformance(0L, 0L, (System.nanoTime() - start) / 1000000L);
    }

    @Override
    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * The playback failed; the statistic and the listener hear it.
     */
    protected void notifyError(int what, int extra) {
        Log.e(TAG, "error what=" + what + " extra=" + extra + " " + dataSource);
        synchronized (this) {
            playing = false;
            startPending = false;
        }
        statistic.onError(what, extra);
        OnErrorListener listener = onErrorListener;
        if (listener != null) {
            listener.onError(this, what, extra);
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode())
                + "{type=" + playerType + ", source=" + dataSource + '}';
    }
}
