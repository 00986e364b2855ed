/*
 * Holds sender settings in a plain mutable bean: app id and key, server URLs, four integer tuning
 * values and a debug flag, each with a getter and setter.
 */
package com.normerix.stream.rapid.foundation.metric;

public class RapidMetricSenderConfig {
    /**
     * appId, appKey and serverUrl start as null until they are set.
     */
    private String appId;
    private String appKey;
    private String[] serverUrl;
    /**
     * These defaults hold until a setter replaces them, and the setters accept any int with no
     * check for zero or negative values.
     */
    private int threadPoolSize = 1;
    private int bufferQueueSize = 1000;
    private int postBatchSize = 100;
    /**
     * 60 * 1000 evaluates to 60000.
     */
    private int postBatchInterval = 60 * 1000;
    private boolean debug = false;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String[] getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String[] serverUrl) {
        // Keeps the caller's array itself, so later edits to it show through getServerUrl.
        this.serverUrl = serverUrl;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public int getBufferQueueSize() {
        return bufferQueueSize;
    }

    public void setBufferQueueSize(int bufferQueueSize) {
        this.bufferQueueSize = bufferQueueSize;
    }

    public int getPostBatchSize() {
        return postBatchSize;
    }

    public void setPostBatchSize(int postBatchSize) {
        this.postBatchSize = postBatchSize;
    }

    public int getPostBatchInterval() {
        return postBatchInterval;
    }

    public void setPostBatchInterval(int postBatchInterval) {
        this.postBatchInterval = postBatchInterval;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
