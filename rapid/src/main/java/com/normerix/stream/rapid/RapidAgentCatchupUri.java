/*
 * Describes a catch-up target by stream id plus EPG start and duration strings, and can mark it as
 * time-shift with a delay. Of the two constructors, only the four-argument one sets the time-shift
 * flag. copySelf chooses the constructor that matches the current flag and then hands the copy to
 * the base class. RapidAgentCall sends time-shift data requests only when isTimeShift is true.
 */
package com.normerix.stream.rapid;

import androidx.annotation.NonNull;

public final class RapidAgentCatchupUri extends RapidAgentUri {
    private String epgStart;
    private String epgDuration;
    private boolean isTimeShift;
    /**
     * This stays 0 when the three-argument constructor is used.
     */
    private long timeShiftDelay;

    public RapidAgentCatchupUri(
            @NonNull String streamId,
            @NonNull String epgStart,
            @NonNull String epgDuration
    ) {
        super(streamId);
        this.epgStart = epgStart;
        this.epgDuration = epgDuration;
    }

    public RapidAgentCatchupUri(
            @NonNull String streamId,
            @NonNull String epgStart,
            @NonNull String epgDuration,
            long timeShiftDelay
    ) {
        super(streamId);
        this.epgStart = epgStart;
        this.epgDuration = epgDuration;
        this.isTimeShift = true;
        this.timeShiftDelay = timeShiftDelay;
    }

    @Override
    public RapidAgentUri copySelf() {
        RapidAgentCatchupUri copy;
        // If time-shift was switched off after a delay was set, the copy is built without it, so
        // its delay is 0.
        if (isTimeShift) {
            copy = new RapidAgentCatchupUri(streamId, epgStart, epgDuration, timeShiftDelay);
        } else {
            copy = new RapidAgentCatchupUri(streamId, epgStart, epgDuration);
        }
        super.copySelf(copy);
        return copy;
    }

    public String getEpgStart() {
        return epgStart;
    }

    public void setEpgStart(String epgStart) {
        this.epgStart = epgStart;
    }

    public String getEpgDuration() {
        return epgDuration;
    }

    public void setEpgDuration(String epgDuration) {
        this.epgDuration = epgDuration;
    }

    /**
     * Changing the flag leaves the delay as is; turning it on without setTimeShiftDelay keeps a
     * delay of 0.
     */
    public void setTimeShift(boolean isTimeShift) {
        this.isTimeShift = isTimeShift;
    }

    public boolean isTimeShift() {
        return isTimeShift;
    }

    public void setTimeShiftDelay(long timeShiftDelay) {
        this.timeShiftDelay = timeShiftDelay;
    }

    public long getTimeShiftDelay() {
        return timeShiftDelay;
    }

    @NonNull
    @Override
    public String toString() {
        return "RapidAgentCatchupUri{" +
                "streamId='" + streamId + '\'' +
                ", epgStart='" + epgStart + '\'' +
                ", epgDuration='" + epgDuration + '\'' +
                ", isTimeShift='" + isTimeShift + '\'' +
                ", timeShiftDelay='" + timeShiftDelay + '\'' +
                ", drmType='" + drmType + '\'' +
                ", customInfo='" + customInfo + '\'' +
                '}';
    }
}
