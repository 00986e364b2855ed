package com.normerix.stream.rapid.metrics;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.common.abr.BandwidthMeter;
import tv.danmaku.ijk.media.common.abr.DefaultBandwidthMeter;

import com.normerix.stream.rapid.AppInfo;
import com.normerix.stream.rapid.ConfigParser;
import com.normerix.stream.rapid.config.CommonConfig;

/**
 * Bandwidth meter that feeds segment download data of track types 1 and 2
 * to a DefaultBandwidthMeter.
 *
 * <p>This class wraps the DefaultBandwidthMeter and adds:</p>
 * <ul>
 *   <li>Skipping of blocks that lie too far behind the latest block ID</li>
 *   <li>Track type filtering</li>
 *   <li>Bandwidth scaling in the demo app</li>
 * </ul>
 *
 * @see BitrateSource
 * @see DefaultBandwidthMeter
 */
public class SegmentBandwidthMeter implements BandwidthMeter, BitrateSource {

    /**
     * Resolved once at class load; only this package name enables the bandwidth scaling in
     * getBitrateEstimate.
     */
    public static final boolean isDemoApp;
    static {
        isDemoApp = AppInfo.packageName.equals("com.normerix.stream.rapid.demo");
    }

    public final DefaultBandwidthMeter bandwidthMeter;

    public final boolean checkBlockOrder;
    public final int blockWindow;
    public long lastBlockId = 0;
    public long bitrateEstimate = 0;

    /**
     * Creates a new SegmentBandwidthMeter with configurable block order checking.
     *
     * @param checkBlockOrder {@code true} to filter segments by block ID
     * @param blockWindow how far a block may lie behind the latest block ID
     */
    public SegmentBandwidthMeter(boolean checkBlockOrder, int blockWindow) {
        bandwidthMeter = new DefaultBandwidthMeter(
                1000000L,
                4000,
                0.5f,
                CommonConfig.getBandwidthMeterOption()
                );
        this.checkBlockOrder = checkBlockOrder;
        this.blockWindow = blockWindow;
    }

    @Override
    public long getBitrateEstimate() {
        float debugPercent = 1.0f;
        if (isDemoApp) {
            String debugPercentStr = ConfigParser.getSystemProperty("ijk.debug.bandwidth.percent", "100");
            // The property is a percentage, so "50" gives 0.5 and halves the estimate. 100 is
            // passed as the parse fallback, which means no scaling.
            debugPercent = (int) ConfigParser.toLong(debugPercentStr, 100) / 100.0f;
        }
        long bitrate = (long) (bandwidthMeter.getBitrateEstimate() * debugPercent);
        // Cached so getLastBitrate returns the value last handed out, without recomputing it or
        // rereading the property.
        bitrateEstimate = bitrate;
        return bitrate;
    }

    /**
     * Direct samples are ignored. Only onSegmentDownloaded feeds the inner meter.
     */
    @Override
    public void addSample(long bytesTransferred, long elapsedMs) {}

    @Override
    public void onSegmentDownloaded(String segmentJson) {
        try {
            JSONObject obj = new JSONObject(segmentJson);

            if (checkBlockOrder) {
                long blockId = obj.getInt("blockId");
                // Drops blocks lying blockWindow or more behind the newest seen. With window 3 and
                // last 10, block 7 is dropped and block 8 is kept. Dropped blocks never touch
                // lastBlockId.
                if (lastBlockId - blockId >= blockWindow) {
                    return;
                }
                // Older blocks inside the window are counted but never move lastBlockId backwards.
                lastBlockId = Math.max(lastBlockId, blockId);
            }

            int trackType = obj.getInt("trackType");
            int len = obj.getInt("len");

            int useMs = obj.getInt("useMs");

            if (trackType == 1 || trackType == 2) {
                bandwidthMeter.addSample(len, useMs);
            }
        } catch (JSONException e) {
            // A malformed string or a missing key drops the whole sample, though lastBlockId may
            // already have advanced.
            e.printStackTrace();
        }
    }

    @Override
    public long getLastBitrate() {
        return bitrateEstimate;
    }

}
