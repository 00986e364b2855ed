package com.normerix.stream.rapid.prt;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ChannelStatsRegistry {
    public static class ChannelState {
        public int channelId;
        public int playState;
        public String params;
        public long timestamp;
        public long readyNanos;
        public long prepareNanos;
        public long firstRenderNanos;
        /**
         * Stream type: 0 live, 1 micro block live, 2 other micro block, 3 catch-up, 4 VOD.
         */
        public int type;

        public ChannelState(int channelId, int playState, String params, long timestamp) {
            this.channelId = channelId;
            this.playState = playState;
            this.params = params;
            this.timestamp = timestamp;
        }

        /**
         * Active means state 0 or any playing state. The -1 given to unregistered channels is
         * neither.
         */
        public boolean isActive() {
            return playState == 0 || isPlayingState();
        }

        /**
         * Streams fetched by index (live and catch-up) report their play rate.
         */
        public boolean hasPlayRate() {
            return type == 0 || type == 3;
        }

        /**
         * Live streams, with or without micro blocks, report their delays.
         */
        public boolean hasDelayInfo() {
            return type == 0 || type == 1;
        }

        public boolean isPlayingState() {
            return playState == 3 || playState == 4
                    || playState == 5 || playState == 6;
        }
    }

    /**
     * Lock-free queue; every lookup is a linear scan.
     */
    public static final ConcurrentLinkedQueue<ChannelState> states = new ConcurrentLinkedQueue<>();

    /**
     * Returns the registered state of the channel, or a new unregistered one.
     */
    @NonNull
    public static ChannelState getState(int channelId) {
        for (ChannelState state : states) {
            if (state.channelId == channelId) {
                return state;
            }
        }
        // The fresh object is never added to the queue, so writes to it are lost and both state
        // checks return false.
        return new ChannelState(channelId, -1, "", 0L);
    }
}
