/*
 * Stand-in for the player library (a renderer, not rebuilt here): what a built player tells
 * about itself.
 */
package com.normerix.stream.rapid.player;

public interface IRapidMediaPlayer {
    int PLAYER_TYPE_IJK = 1;

    /**
     * @return 1 ijk, 2 exo, 3 android
     */
    int getPlayerType();
}
