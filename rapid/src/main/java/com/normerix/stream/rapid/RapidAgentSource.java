/*
 * Describes a stream to play: its path plus optional DRM settings and an adaptive-bitrate flag,
 * kept in public fields that the getters and setters read and write directly.
 */
package com.normerix.stream.rapid;

import androidx.annotation.NonNull;

import java.util.Map;

public class RapidAgentSource {
    /**
     * DRM type codes; RapidAgentSDK turns off micro-block for DRM_TYPE_GOOSE.
     */
    public final static int DRM_TYPE_NULL = 0;
    public final static int DRM_TYPE_WIDEVINE = 1;
    public final static int DRM_TYPE_GOOSE = 4;

    public String path;
    /**
     * Defaults to no DRM until setDrmType is called.
     */
    public int drmType = DRM_TYPE_NULL;
    public String drmLicenseUrl;
    public byte[] drmOfflineLicenseKeySetId;
    public String drmOfflineLicenseInitInfo;
    public Map<String, String> drmHeaders;
    public String drmMethod;
    public boolean isAdaptiveBitrate;


    public RapidAgentSource(@NonNull String url) {
        this.path = url;
    }

    public String getPath() {
        return path;
    }

    public int getDrmType() {
        return drmType;
    }

    public void setDrmType(int drmType) {
        this.drmType = drmType;
    }


    public String getDrmLicenseUrl() {
        return drmLicenseUrl;
    }

    public void setDrmLicenseUrl(String drmLicenseUrl) {
        this.drmLicenseUrl = drmLicenseUrl;
    }

    public Map<String, String> getDrmHeaders() {
        return drmHeaders;
    }

    public void setDrmHeaders(Map<String, String> drmHeaders) {
        this.drmHeaders = drmHeaders;
    }

    public String getDrmMethod() {
        return drmMethod;
    }

    public void setDrmMethod(String drmMethod) {
        this.drmMethod = drmMethod;
    }

    public void setDrmOfflineLicenseKeySetId(byte[] drmOfflineLicenseKeySetId) {
        // The array is cloned, so later edits to the caller's array do not change the stored id;
        // null clears it.
        if (drmOfflineLicenseKeySetId != null) {
            this.drmOfflineLicenseKeySetId = drmOfflineLicenseKeySetId.clone();
        } else {
            this.drmOfflineLicenseKeySetId = null;
        }
    }

    public byte[] getDrmOfflineLicenseKeySetId() {
        // Returns the stored array itself, so a caller's edits change this source.
        return drmOfflineLicenseKeySetId;
    }

    public void setDrmOfflineLicenseInitInfo(String drmOfflineLicenseInitInfo) {
        this.drmOfflineLicenseInitInfo = drmOfflineLicenseInitInfo;
    }

    public String getDrmOfflineLicenseInitInfo() {
        return drmOfflineLicenseInitInfo;
    }

    public void setAdaptiveBitrate(boolean adaptiveBitrate) {
        isAdaptiveBitrate = adaptiveBitrate;
    }

    public boolean isAdaptiveBitrate() {
        return isAdaptiveBitrate;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the path, DRM type and adaptive flag are printed. The license url, headers, method
        // and offline data are left out.
        return "RapidAgentSource{" +
                "path='" + path + '\'' +
                ", drmType='" + drmType + '\'' +
                ", abr='" + isAdaptiveBitrate + '\'' +
                '}';
    }
}
