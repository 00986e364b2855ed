/*
 * Stand-in for the player library (a renderer, not rebuilt here): base player builder.
 */
package com.normerix.stream.rapid.player;

import androidx.annotation.NonNull;

public class PlayerBuilder implements RapidPlayerBuilder {
    private volatile int defaultPlayerType = 0;

    public void setDefaultPlayerType(int playerType) {
        this.defaultPlayerType = playerType;
    }

    @Override
    public int getDefaultPlayerType() {
        return defaultPlayerType;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{defaultPlayerType=" + defaultPlayerType + '}';
    }
}
