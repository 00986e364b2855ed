/*
 * Stand-in for the player library (a renderer, not rebuilt here): what a player asks its
 * builder. The stand-in builds no decoder, so only the default player type is left.
 */
package com.normerix.stream.rapid.player;

public interface RapidPlayerBuilder {
    /**
     * @return the player type used when 0 is asked for, 0 when none is set
     */
    int getDefaultPlayerType();
}
