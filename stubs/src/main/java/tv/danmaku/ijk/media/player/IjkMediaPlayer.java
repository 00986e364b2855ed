/*
 * Stand-in for the player library's ijkplayer binding (a renderer, not rebuilt here): only the
 * version string that the SDK reads. The part before "_" is the version code.
 */
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {
    public static final String VERSION = "1005_stub";

    private IjkMediaPlayer() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
