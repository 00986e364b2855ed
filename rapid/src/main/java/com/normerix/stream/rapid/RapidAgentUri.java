package com.normerix.stream.rapid;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * A stream of the engine: its id plus the settings the engine and the player need. The DRM
 * settings come from RapidAgentSource.
 */
public abstract class RapidAgentUri extends RapidAgentSource {
    public String streamId;
    public String streamName;
    public String routeId;
    public String customInfo;
    public boolean isMicroBlock;
    public int microBlockLevel;
    /**
     * Front info of a request channel; set only for the one engine call that follows it.
     */
    public Map<String, String> frontInfo;

    protected RapidAgentUri(@NonNull String streamId) {
        super(streamId);
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean isMicroBlock() {
        return isMicroBlock;
    }

    public int getMicroBlockLevel() {
        return microBlockLevel;
    }

    public void setMicroBlock(boolean microBlock, int level) {
        this.isMicroBlock = microBlock;
        this.microBlockLevel = level;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setFrontInfo(Map<String, String> frontInfo) {
        this.frontInfo = frontInfo;
    }

    public abstract RapidAgentUri copySelf();

    /**
     * Copies the fields every uri has into target; front info is not carried.
     */
    public RapidAgentUri copySelf(RapidAgentUri target) {
        target.streamName = streamName;
        target.routeId = routeId;
        target.customInfo = customInfo;
        target.isMicroBlock = isMicroBlock;
        target.microBlockLevel = microBlockLevel;
        target.drmType = drmType;
        target.drmLicenseUrl = drmLicenseUrl;
        target.drmHeaders = drmHeaders;
        target.drmMethod = drmMethod;
        target.setDrmOfflineLicenseKeySetId(drmOfflineLicenseKeySetId);
        target.drmOfflineLicenseInitInfo = drmOfflineLicenseInitInfo;
        target.isAdaptiveBitrate = isAdaptiveBitrate;
        return target;
    }
}
