package com.normerix.stream.rapid.log;

/**
 * Holds the one logcat capture. RapidWorkThread starts and stops it under this object's lock.
 */
public class LogcatHelper {
    private static final LogcatHelper INSTANCE = new LogcatHelper();

    /**
     * True from the capture thread's creation until it has finished. Setting it false stops the
     * capture.
     */
    public volatile boolean running;
    public volatile Thread logcatThread;

    public static LogcatHelper getInstance() {
        return INSTANCE;
    }
}
