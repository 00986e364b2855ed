/*
 * Checks how ConfigParser.applySdkConfig fills the static LogConfig from a log section, and how
 * LogConfig.isEnabled judges an event id and a size. apply writes a complete section whose start
 * and end are epoch seconds relative to NOW. Tests vary enable, the window and the events list, or
 * set LogConfig fields directly.
 */
package com.normerix.stream.rapid.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normerix.stream.rapid.ConfigParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogConfigTest {
    /**
     * Seconds, fixed when the class loads.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    static void apply(boolean enable, long start, long end, String events) throws Exception {
        ConfigParser.applySdkConfig(String.format("{\"log\":{\"enable\":%s,\"start\":%d,\"end\":%d,\"daily\":1000,"
                + "\"size\":64,\"events\":\"%s\",\"server\":\"s\",\"seconds\":2}}", enable, start, end, events));
    }

    @Test
    public void readyOnlyForACompleteEnabledSectionNotOver() throws Exception {
        apply(true, 0, NOW + 100, "1");
        assertTrue(LogConfig.ready && LogConfig.isEnabled(1, 64));
        apply(false, 0, NOW + 100, "1");
        assertFalse(LogConfig.ready || LogConfig.isEnabled(1, 64));
        apply(true, 0, NOW - 1, "1");
        assertFalse(LogConfig.ready);
        apply(true, 0, NOW + 100, "1");
        // no "seconds": the fields before it are taken, ready turns false
        ConfigParser.applySdkConfig("{\"log\":{\"enable\":true,\"start\":0,\"end\":" + (NOW + 100)
                + ",\"daily\":1000,\"size\":64,\"events\":\"1\",\"server\":\"s\"}}");
        assertFalse(LogConfig.ready || LogConfig.isEnabled(1, 64));
    }

    @Test
    public void windowAndEventsDecideEachTrigger() throws Exception {
        // ready does not wait for the window to open; only isEnabled checks the start.
        apply(true, NOW + 100, NOW + 200, "1");
        assertTrue(LogConfig.ready);
        assertFalse(LogConfig.isEnabled(1, 64)); // not started yet
        apply(true, 0, NOW + 100, "1, 2");
        assertTrue(LogConfig.isEnabled(2, 64));
        assertFalse(LogConfig.isEnabled(3, 64));
        // isEnabled rechecks endTime on each call, not only when the config was parsed.
        LogConfig.endTime = NOW - 1; // ended after the config was read
        assertFalse(LogConfig.isEnabled(1, 64));
        LogConfig.endTime = NOW + 100;
        // A * entry or an empty list enables any event id, while a list holding only the word
        // crash enables none of the numbered ones.
        LogConfig.setEvents("3,*");
        assertTrue(LogConfig.isEnabled(4, 64));
        LogConfig.setEvents("");
        assertTrue(LogConfig.isEnabled(4, 64));
        LogConfig.setEvents("crash");
        assertFalse(LogConfig.isEnabled(1, 64));
    }
}
