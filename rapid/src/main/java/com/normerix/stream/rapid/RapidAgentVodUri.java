/*
 * The on-demand variant of RapidAgentUri. copySelf builds a new one with the same stream id and
 * then copies the shared fields, so front info is not carried over.
 */
package com.normerix.stream.rapid;

import androidx.annotation.NonNull;

/**
 * Uri for video on demand.
 */
public final class RapidAgentVodUri extends RapidAgentUri {
    public RapidAgentVodUri(@NonNull String streamId) {
        super(streamId);
    }

    @Override
    public RapidAgentUri copySelf() {
        RapidAgentVodUri copy = new RapidAgentVodUri(streamId);
        super.copySelf(copy);
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the stream id, DRM type and custom info.
        return "RapidAgentVodUri{" +
                "streamId='" + streamId + '\'' +
                ", drmType='" + drmType + '\'' +
                ", customInfo='" + customInfo + '\'' +
                '}';
    }
}
