/*
 * Describes a live stream to the player SDK as a stream id plus a display name and an optional
 * route id, on top of the fields RapidAgentUri keeps. The name falls back to the id, and copySelf
 * gives builders a fresh instance to work on.
 */
package com.normerix.stream.rapid;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class RapidAgentLiveUri extends RapidAgentUri {
    public RapidAgentLiveUri(@NonNull String streamId) {
        this(streamId, null);
    }

    public RapidAgentLiveUri(@NonNull String streamId, @Nullable String streamName) {
        this(streamId, streamName, null);
    }

    public RapidAgentLiveUri(@NonNull String streamId, @Nullable String streamName, @Nullable String routeId) {
        super(streamId);
        // A null or empty name takes the stream id, so streamName is never left empty once the id
        // is non-empty.
        if (!TextUtils.isEmpty(streamName)) {
            this.streamName = streamName;
        } else {
            this.streamName = streamId;
        }
        this.setRouteId(routeId);
    }

    @Override
    public RapidAgentUri copySelf() {
        // The copy is made with the two-argument constructor, so its routeId starts as null here.
        // What else the copy carries over is left to the inherited copySelf(ret).
        RapidAgentLiveUri ret = new RapidAgentLiveUri(this.streamId, this.streamName);
        copySelf(ret);
        return ret;
    }

    @NonNull
    @Override
    public String toString() {
        return "RapidAgentLiveUri{" +
                "streamId='" + streamId + '\'' +
                ", streamName='" + streamName + '\'' +
                ", drmType='" + drmType + '\'' +
                ", abr='" + isAdaptiveBitrate + '\'' +
                ", mb='" + isMicroBlock + '\'' +
                ", mbLevel='" + microBlockLevel + '\'' +
                ", routeId='" + routeId + '\'' +
                ", customInfo='" + customInfo + '\'' +
                '}';
    }
}
