package com.normerix.stream.rapid.metrics;

/**
 * Interface for components that receive segment download events
 * and expose the last bitrate estimate.
 *
 * @see SegmentBandwidthMeter
 */
public interface BitrateSource {

    /**
     * Called when a segment download completes.
     *
     * <p><b>Expected JSON keys:</b></p>
     * <ul>
     *   <li>trackType: track type</li>
     *   <li>len: downloaded length</li>
     *   <li>useMs: elapsed time in milliseconds</li>
     *   <li>blockId: block identifier</li>
     * </ul>
     *
     * @param segmentJson JSON string with segment download metrics
     */
    void onSegmentDownloaded(String segmentJson);

    /**
     * Gets the most recent bitrate estimate.
     *
     * @return the last bitrate estimate
     */
    long getLastBitrate();
}
