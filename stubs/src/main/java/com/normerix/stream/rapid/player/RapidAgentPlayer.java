/*
 * Stand-in for the player library (a renderer, not rebuilt here): the player an app drives.
 */
package com.normerix.stream.rapid.player;

import java.io.IOException;

public interface RapidAgentPlayer {
    interface OnPreparedListener {
        void onPrepared(RapidAgentPlayer player);
    }

    interface OnErrorListener {
        /**
         * @return true when the error was handled
         */
        boolean onError(RapidAgentPlayer player, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(RapidAgentPlayer player, int what, int extra);
    }

    void setDataSource(String path) throws IOException;

    String getDataSource();

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);
}
