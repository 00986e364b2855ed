/*
 * Stand-in for the player library (a renderer, not rebuilt here): keeps the interval during
 * which the library sticks to the ijk player after a fallback.
 */
package com.normerix.stream.rapid.player;

import android.util.Log;

public final class PlayRecordManager {
    private static final PlayRecordManager INSTANCE = new PlayRecordManager();

    private volatile long forceUsingIjkInterval = 0;

    private PlayRecordManager() {
    }

    public static PlayRecordManager getInstance() {
        return INSTANCE;
    }

    public void setForceUsingIjkInterval(long interval) {
        if (interval != forceUsingIjkInterval) {
            Log.d("PlayRecordManager", "setForceUsingIjkInterval " + interval);
        }
        forceUsingIjkInterval = interval;
    }
}
