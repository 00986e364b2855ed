/*
 * Stand-in for the player library (a renderer, not rebuilt here): the default builder and its
 * codec probe. The stand-in decodes nothing but reports both hardware codecs present.
 */
package com.normerix.stream.rapid.player;

public class DefaultPlayerBuilder extends PlayerBuilder {
    public static final int AVC_MEDIACODEC_RANK = 600;
    public static final int HEVC_MEDIACODEC_RANK = 600;

    public static boolean isAvcMediacodecAvailable() {
        return true;
    }

    public static boolean isHevcMediacodecAvailable() {
        return true;
    }

    public static int getAvcMediacodecRank() {
        return AVC_MEDIACODEC_RANK;
    }

    public static int getHevcMediacodecRank() {
        return HEVC_MEDIACODEC_RANK;
    }
}
