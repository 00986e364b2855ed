package com.normerix.stream.rapid.log;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * sdkCfg's "log" section: when RapidAgentSDK.triggerLogcat may capture the device log. Times are
 * epoch seconds. The size limit is in KB of logcat.log, seconds is how long a capture runs.
 */
public class LogConfig {
    public static boolean enabled;
    public static long startTime;
    public static long endTime;
    public static int dailyLimit;
    public static int sizeLimit;
    /**
     * Trigger states that may start a capture, unless anyEvent.
     */
    public static volatile Set<Integer> events = new HashSet<>();
    public static volatile boolean anyEvent = true;
    public static String server;
    public static int seconds;
    public static volatile boolean ready;

    private static long countDay = -1;
    private static int countToday;

    /**
     * "1,3,5" lists the trigger states. "*" (as an entry) or an empty list means any state.
     * Entries that are not numbers are skipped, so a list of only such entries matches no state.
     */
    public static void setEvents(String list) {
        Set<Integer> set = new HashSet<>();
        boolean any = list == null || list.trim().isEmpty();
        if (!any) {
            for (String item : list.split(",")) {
                String s = item.trim();
                if (s.equals("*")) {
                    any = true;
                } else {
                    try {
                        set.add(Integer.parseInt(s));
                    } catch (NumberFormatException e) {
                        // an event name the SDK does not trigger with
                    }
                }
            }
        }
        events = set;
        anyEvent = any;
    }

    /**
     * Ready: enabled, with a size limit and a duration, and the window not over yet.
     */
    public static boolean evaluate() {
        return enabled && sizeLimit > 0 && seconds > 0 && System.currentTimeMillis() / 1000 < endTime;
    }

    /**
     * True when a capture may start now for the trigger state, and then counts it as one of today's
     * (local day) captures: ready, now within [startTime, endTime], the state among the events, and
     * fewer than dailyLimit captures today. The trigger's size (in KB) does not take part here;
     * LogcatThread caps it by sizeLimit.
     */
    public static synchronized boolean isEnabled(int state, int size) {
        long now = System.currentTimeMillis();
        if (!ready || now / 1000 < startTime || now / 1000 > endTime) {
            return false;
        }
        if (!anyEvent && !events.contains(state)) {
            return false;
        }
        long day = (now + TimeZone.getDefault().getOffset(now)) / 86400000L;
        if (day != countDay) {
            countDay = day;
            countToday = 0;
        }
        if (countToday >= dailyLimit) {
            return false;
        }
        countToday++;
        return true;
    }
}
