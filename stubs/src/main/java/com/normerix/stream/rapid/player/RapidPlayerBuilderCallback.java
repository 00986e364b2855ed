/*
 * Stand-in for the player library (a renderer, not rebuilt here): lets an app pick the builder of
 * each player. The source is the SDK's uri or source object, which the library cannot name.
 */
package com.normerix.stream.rapid.player;

public interface RapidPlayerBuilderCallback {
    RapidPlayerBuilderCallback DEFAULT = source -> new DefaultPlayerBuilder();

    PlayerBuilder createPlayerBuilder(Object source);
}
