/*
 * Holds the mutable figures gathered for one call: flags for first render and startup reporting,
 * the time of the last status, the pending status parameters, and the transfer, failure and delay
 * counters. It has only public fields and no methods, so every reader and writer handles updates
 * itself. The static reporter is shared by all instances.
 */
package com.normerix.stream.rapid.prt;

import com.normerix.stream.rapid.AgentReporter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics of one call, fed by the engine's metrics and reported as rapid_agent_status.
 */
public class EngineState {
    public static AgentReporter reporter;

    public boolean firstRendered;
    public boolean startupReported;
    public long lastStatusNanos;
    /**
     * LinkedHashMap keeps the parameters in the order they were first put.
     */
    public final Map<String, Object> statusParams = new LinkedHashMap<>();

    public int indexTotalTimes;
    public int indexFailTimes;
    public int tsOkServer;
    public int tsOkPeer;
    public int tsFail;
    public int lastTsOkServer;
    public int lastTsOkPeer;
    public int lastTsFail;
    public int psAll;
    public int psTry;
    public long bytesServer;
    public long bytesPeer;
    public long bytesTurbo;
    public int totalLostRtt;

    public int maxFwdDelay;
    public int maxEngDelay;
    public int maxPlayerDelay;
    public int maxDownMs;
    public int maxFecDecodeMs;
    public int downCount;
    public int downWithFec;
    public int downWithoutFec;
}
