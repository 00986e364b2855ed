package com.normerix.stream.rapid.metrics;

import android.content.Context;

import com.normerix.stream.rapid.player.DefaultPlayerStatistic;
import com.normerix.stream.rapid.player.RapidMediaPlayer;
import com.normerix.stream.rapid.player.RapidPlayerBuilder;

import java.util.Map;

/**
 * Plays the path given to setDataSource as is; no stream is started for it.
 */
public class DirectMediaPlayer extends RapidMediaPlayer {
    public DirectMediaPlayer(Context context, int playerType, Map<String, String> headers,
                             DefaultPlayerStatistic statistic, RapidPlayerBuilder builder) {
        super(context, playerType, headers, statistic, builder);
    }
}
