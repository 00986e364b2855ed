/*
 * Stand-in for the native streaming engine's channel callback (the real JNI engine is not part
 * of this project). The engine calls these from its own thread.
 */
package com.stream.prt;

import java.util.Map;

public interface JniPrtListener {
    int onDataAvail(int channelId, int streamType, byte[] data);

    int onDataAvail(int channelId, int streamType, byte[] data, int a, int b);

    int onDataAvail(int channelId, int streamType, byte[] data, int a, int b, long timestamp);

    int onDataAvail(int channelId, int streamType, int msgId, byte[] bytes, long l, int i1);

    int onCheckRecvDataBuffer(int channelId, int streamType, int trackVersion, long timestamp);

    int onMetric(int channelId, PrtMetric prtMetric);

    int onMetric(int channelId, Map<String, String> map);

    void onVersion(String version);

    void onNatReq(int i, String s, int i1);

    int getPlayerCacheTime(int channelId);

    int onState(int channelId, Map<String, String> state);

    void onEvent(int channelId, int event, String params, String desc);
}
