/*
 * Entry point of the player SDK. init reads the H.264 and H.265 MediaCodec ranks saved in shared
 * preferences, preloads the native player with them, sets the statistics reporter and two decoder
 * flags, then saves freshly queried ranks for the next init. createMediaPlayer wraps a
 * RapidAgentPlayerBuilder, and its build picks a StreamingMediaPlayer or a DirectMediaPlayer, adds
 * abr/drm/mls header flags, Widevine DRM data and rebuild settings. Every builder takes its player
 * builder from one static callback, so setPlayerBuilderCallback changes all later builds.
 */
package com.normerix.stream.rapid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.normerix.stream.rapid.config.CommonConfig;
import com.normerix.stream.rapid.metrics.DirectMediaPlayer;
import com.normerix.stream.rapid.metrics.PlayerConfig;
import com.normerix.stream.rapid.metrics.PlayerStatisticReporter;
import com.normerix.stream.rapid.metrics.StreamingMediaPlayer;
import com.normerix.stream.rapid.player.DefaultPlayerBuilder;
import com.normerix.stream.rapid.player.DefaultPlayerStatistic;
import com.normerix.stream.rapid.player.IRapidMediaPlayer;
import com.normerix.stream.rapid.player.PlayRecordManager;
import com.normerix.stream.rapid.player.PlayerBuilder;
import com.normerix.stream.rapid.player.RapidAgentPlayer;
import com.normerix.stream.rapid.player.RapidMediaPlayer;
import com.normerix.stream.rapid.player.RapidPlayerBuilder;
import com.normerix.stream.rapid.player.RapidPlayerBuilderCallback;
import com.normerix.stream.rapid.identity.DeviceIdProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class RapidAgentPlayerSDK {
    public static String playerVersionName() {
        return IjkMediaPlayer.getVersion();
    }

    public static int playerVersionCode() {
        // The part of the version string before the first underscore goes to ConfigParser.toLong
        // with 0 as its second argument, and the long is then narrowed to int.
        return (int) ConfigParser.toLong(IjkMediaPlayer.getVersion().split("_")[0], 0);
    }

    private static final String TAG = "RapidAgentPlayerSDK";

    /**
     * Static and shared by every RapidAgentPlayerBuilder. Replacing it affects only players built
     * afterwards.
     */
    private static RapidPlayerBuilderCallback sPlayerBuilderCallback = RapidPlayerBuilderCallback.DEFAULT;

    /**
     * 初始化
     */
    public static void init(Context context, AgentReporter reporter) {
        Log.i(TAG, "start init rapid player");
        // A null preferences object, meaning no stored values, makes both ranks read as 0, which
        // is also what a first run reads.
        SharedPreferences preferences = DeviceIdProvider.preferences;
        int h264Rank;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : getH264MediacodecRank");
            h264Rank = 0;
        } else {
            h264Rank = preferences.getInt("h264_mediacodec_rank", 0);
        }
        preferences = DeviceIdProvider.preferences;
        int h265Rank;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : getH265MediacodecRank");
            h265Rank = 0;
        } else {
            h265Rank = preferences.getInt("h265_mediacodec_rank", 0);
        }
        // The preload gets the ranks saved by an earlier init, because this run stores its own
        // freshly queried ranks only after this call.
        RapidMediaPlayer.preload(context, h264Rank, h265Rank);
        PlayerStatisticReporter.reporter = reporter;
        // AVC availability goes to playerEnabled and HEVC availability to engineEnabled.
        ConfigParser.playerEnabled = DefaultPlayerBuilder.isAvcMediacodecAvailable();
        ConfigParser.engineEnabled = DefaultPlayerBuilder.isHevcMediacodecAvailable();
        // The ranks queried now are written back with apply(), so the write happens asynchronously
        // and the next init reads these values.
        int avcMediacodecRank = DefaultPlayerBuilder.getAvcMediacodecRank();
        preferences = DeviceIdProvider.preferences;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : setH264MediacodecRank");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("h264_mediacodec_rank", avcMediacodecRank);
            editor.apply();
        }
        int hevcMediacodecRank = DefaultPlayerBuilder.getHevcMediacodecRank();
        preferences = DeviceIdProvider.preferences;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : setH265MediacodecRank");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("h265_mediacodec_rank", hevcMediacodecRank);
            editor.apply();
        }
        Log.i(TAG, "finish init rapid player");
    }

    /**
     * 设置播放器构造的回调
     */
    public static void setPlayerBuilderCallback(RapidPlayerBuilderCallback callback) {
        sPlayerBuilderCallback = callback;
    }

    /**
     * 创建播放器
     */
    public static RapidAgentPlayer createMediaPlayer(@Nullable Context context, @NonNull RapidAgentUri uri) {
        return new RapidAgentPlayerBuilder(context, uri).build();
    }

    /**
     * 创建播放器
     */
    public static RapidAgentPlayer createMediaPlayer(@Nullable Context context, @NonNull RapidAgentSource source) {
        return new RapidAgentPlayerBuilder(context, source).build();
    }

    /**
     * 获取播放器名称
     */
    public static String getPlayerName(int playerType) {
        // Codes 0 to 3 have names. Any other code yields "invalid" followed by the number, for
        // example "invalid7".
        switch (playerType) {
            case 0:
                return "unknown";
            case 1:
                return "IjkMediaPlayer";
            case 2:
                return "ExoMediaPlayer";
            case 3:
                return "AndroidMediaPlayer";
        }
        return "invalid" + playerType;
    }

    public static class RapidAgentPlayerBuilder {
        private final Context context;
        /**
         * Holds either a copy of a RapidAgentUri or a RapidAgentSource exactly as given, and
         * build() dispatches on its runtime type.
         */
        private final Object rapidAgentObj;
        private int playerType = 0;
        private boolean enableStartStream = true;
        private boolean enableReleaseAsync = true;
        private boolean enableCacheDrmInfo = false;

        public RapidAgentPlayerBuilder(@Nullable Context context, @NonNull RapidAgentUri source) {
            this.context = context;
            // The builder keeps the copy that copySelf returns, so changes the caller makes to its
            // uri object after this point are not seen by the build.
            this.rapidAgentObj = source.copySelf();
        }

        public RapidAgentPlayerBuilder(@Nullable Context context, @NonNull RapidAgentSource source) {
            this.context = context;
            // A source is kept by reference, not copied, so changes made to it before build() are
            // seen.
            this.rapidAgentObj = source;
        }

        /**
         * 设置播放器类型，默认为0
         */
        public RapidAgentPlayerBuilder setPlayerType(int playerType) {
            this.playerType = playerType;
            return this;
        }

        /**
         * 设置是否启动Stream，默认true
         */
        public RapidAgentPlayerBuilder setEnableStartStream(boolean enableStartStream) {
            this.enableStartStream = enableStartStream;
            return this;
        }

        /**
         * 设置异步释放底层播放器实例，默认true
         */
        public RapidAgentPlayerBuilder setEnableReleaseAsync(boolean enableReleaseAsync) {
            this.enableReleaseAsync = enableReleaseAsync;
            return this;
        }

        /**
         * 设置是否缓存drm信息
         * 仅在未设置离线license KeySetId且enableCacheDrmInfo=true时生效
         */
        public RapidAgentPlayerBuilder setEnableCacheDrmInfo(boolean enableCacheDrmInfo) {
            this.enableCacheDrmInfo = enableCacheDrmInfo;
            return this;
        }

        /**
         * 创建播放器
         */
        public RapidAgentPlayer build() {
            Log.i(TAG, "createMediaPlayer from " + this);
            RapidAgentPlayer ret;
            // A null passed to either constructor matches neither type and ends in the
            // IllegalArgumentException below.
            if (rapidAgentObj instanceof RapidAgentUri) {
                ret = build((RapidAgentUri) rapidAgentObj);
            } else if (rapidAgentObj instanceof RapidAgentSource) {
                ret = build((RapidAgentSource) rapidAgentObj);
            } else {
                throw new IllegalArgumentException("invalid rapidAgentObj:" + rapidAgentObj);
            }
            Log.i(TAG, "createMediaPlayer finish playerType:" + ret
                    + "--" + getPlayerName(((IRapidMediaPlayer) ret).getPlayerType()));
            return ret;
        }

        public RapidAgentPlayer build(RapidAgentUri uri) {
            // These flag headers are handed to the player's constructor, each with the value "1".
            // Only the URI path adds "mls".
            Map<String, String> headers = new HashMap<>();
            if (uri.isAdaptiveBitrate()) {
                headers.put("abr", "1");
            }
            if (uri.getDrmType() != RapidAgentSource.DRM_TYPE_NULL) {
                headers.put("drm", "1");
            }
            if (uri.isMicroBlock()) {
                headers.put("mls", "1");
            }
            // The force-Ijk interval is copied from PlayerConfig into the shared PlayRecordManager
            // on every build, so a changed config takes effect at the next build.
            PlayRecordManager.getInstance().setForceUsingIjkInterval(PlayerConfig.getForceUsingIjkInterval());

            RapidMediaPlayer ret;
            PlayerStatisticReporter statistic = new PlayerStatisticReporter();
            RapidPlayerBuilder playerBuilder = sPlayerBuilderCallback.createPlayerBuilder(uri);
            ((PlayerBuilder) playerBuilder).setDefaultPlayerType(PlayerConfig.getDefaultPlayerType());
            // With enableStartStream the URI itself is given to a StreamingMediaPlayer. Otherwise
            // a DirectMediaPlayer is made, and the timeout, time-shift, releaseAsync and
            // cacheDrmInfo settings below are not applied.
            if (enableStartStream) {
                ret = new StreamingMediaPlayer(context, playerType, headers, statistic, playerBuilder);
                StreamingMediaPlayer internalPlayer = (StreamingMediaPlayer) ret;
                internalPlayer.streamUri = uri;
                if (uri instanceof RapidAgentLiveUri) {
                    // Live URIs get a startup timeout in seconds from the "PST" config value,
                    // defaulting to 30. A PST of "10" gives 10 * 1000 = 10000 ms, and a missing
                    // PST gives 30000 ms.
                    internalPlayer.setStartupTimeoutMs((CommonConfig.values.containsKey("PST")
                            ? (int) ConfigParser.toLong(CommonConfig.values.get("PST"), 30) : 30) * 1000L);
                }
                if (uri.getDrmType() == RapidAgentSource.DRM_TYPE_WIDEVINE) {
                    // Secure decoding is flagged only above API level 23 (M).
                    boolean secureDecodeSupport = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                    String licenseUrl = uri.getDrmLicenseUrl();
                    // The DRM headers are copied into a new map, and a null header map yields an
                    // empty one.
                    Map<String, String> drmHeaders = new HashMap<>();
                    if (uri.getDrmHeaders() != null) {
                        drmHeaders.putAll(uri.getDrmHeaders());
                    }
                    internalPlayer.setDrmInfo(RapidAgentSource.DRM_TYPE_WIDEVINE, secureDecodeSupport,
                            licenseUrl, drmHeaders, uri.getDrmMethod(),
                            uri.getDrmOfflineLicenseKeySetId(), uri.getDrmOfflineLicenseInitInfo());
                }
                if (uri instanceof RapidAgentCatchupUri) {
                    RapidAgentCatchupUri catchupUri = (RapidAgentCatchupUri) uri;
                    if (catchupUri.isTimeShift()) {
                        // epgStart must be a decimal number, or parseLong throws
                        // NumberFormatException. With a current time of 100000 and epgStart of
                        // 40000, timeShiftStart is 60000. A delay of 5 then gives timeShiftEnd =
                        // 60000 - 5000 = 55000.
                        long epgStartTime = Long.parseLong(catchupUri.getEpgStart());
                        internalPlayer.timeShiftStart = System.currentTimeMillis() - epgStartTime;
                        internalPlayer.timeShiftEnd = internalPlayer.timeShiftStart - catchupUri.getTimeShiftDelay() * 1000L;
                    }
                }
                internalPlayer.releaseAsync = enableReleaseAsync;
                // DRM info is cached only when no offline license KeySetId is set and
                // enableCacheDrmInfo is true.
                internalPlayer.cacheDrmInfo = (uri.getDrmOfflineLicenseKeySetId() == null && enableCacheDrmInfo);

                // Rebuild is turned on only when the config enables it and the player type is the
                // default 0.
                ret.enableRebuildFeature(PlayerConfig.isRebuildEnabled() && playerType == 0);
                ret.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());
            } else {
                // The direct player does not get the URI here, and this path does not call
                // setDataSource either.
                ret = new DirectMediaPlayer(context, playerType, headers, statistic, playerBuilder);
                if (uri.getDrmType() == RapidAgentSource.DRM_TYPE_WIDEVINE) {
                    boolean secureDecodeSupport = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                    String licenseUrl = uri.getDrmLicenseUrl();
                    Map<String, String> drmHeaders = new HashMap<>();
                    if (uri.getDrmHeaders() != null) {
                        drmHeaders.putAll(uri.getDrmHeaders());
                    }
                    ret.setDrmInfo(RapidAgentSource.DRM_TYPE_WIDEVINE, secureDecodeSupport,
                            licenseUrl, drmHeaders, uri.getDrmMethod(),
                            uri.getDrmOfflineLicenseKeySetId(), uri.getDrmOfflineLicenseInitInfo());
                }

                ret.enableRebuildFeature(PlayerConfig.isRebuildEnabled() && playerType == 0);
                ret.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());
            }
            return ret;
        }

        /**
         * A source always yields a DirectMediaPlayer with a DefaultPlayerStatistic, whatever
         * enableStartStream, enableReleaseAsync or enableCacheDrmInfo say, and it never gets the
         * "mls" header.
         */
        public RapidAgentPlayer build(RapidAgentSource source) {
            Map<String, String> headers = new HashMap<>();
            if (source.isAdaptiveBitrate()) {
                headers.put("abr", "1");
            }
            if (source.getDrmType() != RapidAgentSource.DRM_TYPE_NULL) {
                headers.put("drm", "1");
            }
            PlayRecordManager.getInstance().setForceUsingIjkInterval(PlayerConfig.getForceUsingIjkInterval());

            DefaultPlayerStatistic statistic = new DefaultPlayerStatistic();
            // For a source, the callback returns a PlayerBuilder directly, so no cast is needed.
            PlayerBuilder playerBuilder = sPlayerBuilderCallback.createPlayerBuilder(source);
            playerBuilder.setDefaultPlayerType(PlayerConfig.getDefaultPlayerType());
            RapidMediaPlayer ret = new DirectMediaPlayer(
                    context, playerType, headers, statistic, playerBuilder
            );
            if (source.getDrmType() == RapidAgentSource.DRM_TYPE_WIDEVINE) {
                boolean secureDecodeSupport = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                String licenseUrl = source.getDrmLicenseUrl();
                Map<String, String> drmHeaders = new HashMap<>();
                if (source.getDrmHeaders() != null) {
                    drmHeaders.putAll(source.getDrmHeaders());
                }
                ret.setDrmInfo(RapidAgentSource.DRM_TYPE_WIDEVINE, secureDecodeSupport,
                        licenseUrl, drmHeaders, source.getDrmMethod(),
                        source.getDrmOfflineLicenseKeySetId(), source.getDrmOfflineLicenseInitInfo());
            }
            try {
                // A path the player refuses fails the build, as an invalid source does; the player
                // made for it is released.
                ret.setDataSource(source.getPath());
            } catch (IOException e) {
                ret.release();
                throw new IllegalArgumentException("invalid source path:" + source.getPath(), e);
            }

            // Rebuild settings are applied only after setDataSource has succeeded, because a
            // failed path has already released the player and thrown.
            ret.enableRebuildFeature(PlayerConfig.isRebuildEnabled() && playerType == 0);
            ret.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());
            return ret;
        }

        @NonNull
        @Override
        public String toString() {
            // The log line built from this includes the held URI or source, so that object's
            // toString shows up in the log.
            return "RapidAgentPlayerBuilder{" +
                    "context=" + context +
                    ", rapidAgentObj=" + rapidAgentObj +
                    ", playerType=" + playerType +
                    ", enableStartStream=" + enableStartStream +
                    ", enableReleaseAsync=" + enableReleaseAsync +
                    ", enableCacheDrmInfo=" + enableCacheDrmInfo +
                    '}';
        }
    }
}
