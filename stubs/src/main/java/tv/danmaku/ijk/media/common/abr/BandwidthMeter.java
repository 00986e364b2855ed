/*
 * Stand-in for the player library's bandwidth meter interface (the player is a renderer, not
 * rebuilt here): the player asks it for an estimate in bits per second.
 */
package tv.danmaku.ijk.media.common.abr;

public interface BandwidthMeter {
    /**
     * @return estimated bandwidth in bits per second
     */
    long getBitrateEstimate();

    /**
     * @param bytesTransferred bytes downloaded
     * @param elapsedMs        time the download took
     */
    void addSample(long bytesTransferred, long elapsedMs);
}
