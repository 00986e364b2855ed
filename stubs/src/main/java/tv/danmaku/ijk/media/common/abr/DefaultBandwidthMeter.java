/*
 * Replacement for the player library's default bandwidth meter (the player is a renderer, not
 * rebuilt here). It really estimates: each sample gives a bitrate weighted by the square root of
 * its bytes; the newest samples are kept up to maxWeight in total, and the estimate is their
 * weighted percentile (0.5 is the weighted median). Before the first sample it answers the
 * initial estimate.
 */
package tv.danmaku.ijk.media.common.abr;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class DefaultBandwidthMeter implements BandwidthMeter {
    private static final String TAG = "DefaultBandwidthMeter";

    private static final class Sample {
        final long bitrate;
        final double weight;

        Sample(long bitrate, double weight) {
            this.bitrate = bitrate;
            this.weight = weight;
        }
    }

    private final long initialBitrateEstimate;
    private final int maxWeight;
    private final float percentile;
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private double totalWeight;
    private long bitrateEstimate;

    public DefaultBandwidthMeter(long initialBitrateEstimate, int maxWeight, float percentile, int option) {
        this.initialBitrateEstimate = initialBitrateEstimate;
        this.maxWeight = maxWeight;
        this.percentile = percentile;
        this.bitrateEstimate = initialBitrateEstimate;
        Log.d(TAG, "create initial=" + initialBitrateEstimate + " maxWeight=" + maxWeight
                + " percentile=" + percentile + " option=" + option);
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void addSample(long bytesTransferred, long elapsedMs) {
        if (elapsedMs <= 0 || bytesTransferred < 0) {
            return;
        }
        long bitrate = bytesTransferred * 8000L / elapsedMs;
        double weight = Math.sqrt(bytesTransferred);
        if (weight <= 0) {
            return;
        }
        samples.addLast(new Sample(bitrate, weight));
        totalWeight += weight;
        // drop the oldest samples while the window is over its weight, keeping the newest one
        while (totalWeight > maxWeight && samples.size() > 1) {
            totalWeight -= samples.removeFirst().weight;
        }
        bitrateEstimate = weightedPercentile();
    }

    private long weightedPercentile() {
        List<Sample> sorted = new ArrayList<>(samples);
        sorted.sort((a, b) -> Long.compare(a.bitrate, b.bitrate));
        double sum = 0;
        for (Sample s : sorted) {
            sum += s.weight;
        }
        double target = sum * percentile;
        double acc = 0;
        for (Sample s : sorted) {
            acc += s.weight;
            if (acc >= target) {
                return s.bitrate;
            }
        }
        return sorted.isEmpty() ? initialBitrateEstimate : sorted.get(sorted.size() - 1).bitrate;
    }
}
