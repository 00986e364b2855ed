/*
 * Tests the logcat capture started by RapidAgentSDK.triggerLogcat. The work is posted to the
 * init's work thread and run by idling that thread's shadow looper, and the shadow clock decides
 * when a capture stops. A trigger during a running capture is ignored, and only captures that
 * actually start count against LogConfig's daily limit.
 */
package com.normerix.stream.rapid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import com.normerix.stream.rapid.log.LogConfig;
import com.normerix.stream.rapid.log.LogcatHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;

public class LogcatTest extends SdkTestBase {
    @Test
    public void triggerCapturesLogcatForTheConfiguredSecondsOnce() throws Exception {
        HandlerThread work = initWork();
        LogcatHelper helper = LogcatHelper.getInstance();
        File log = new File(AppInfo.logDir, "logcat.log");
        // The trigger is only posted; the idle that follows runs it on the work thread.
        RapidAgentSDK.triggerLogcat(1, 64);
        shadowOf(work.getLooper()).idle();
        Thread first = helper.logcatThread;
        assertTrue(helper.running);
        // The capture thread must stay the same object, which proves the second trigger started
        // nothing.
        RapidAgentSDK.triggerLogcat(2, 64); // while the first runs: ignored
        shadowOf(work.getLooper()).idle();
        assertSame(first, helper.logcatThread);
        waitFor(() -> read(log).contains("RapidAgent: log line 1\n"));
        // config.json: "seconds": 2
        ShadowSystemClock.advanceBy(Duration.ofMillis(1999));
        shadowOf(work.getLooper()).idle();
        assertTrue(first.isAlive());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        shadowOf(work.getLooper()).idle(); // the stop joins the capture thread
        assertFalse(first.isAlive() || helper.running);
    }

    @Test
    public void onlyCapturesThatStartCountAgainstTheDailyLimit() throws Exception {
        HandlerThread work = initWork();
        LogcatHelper helper = LogcatHelper.getInstance();
        // earlier tests have counted captures today: raise the limit until one more is counted,
        // then leave room for two
        int used = 0;
        do {
            LogConfig.dailyLimit = ++used;
        } while (!LogConfig.isEnabled(1, 64));
        LogConfig.dailyLimit = used + 2;
        Thread[] captures = new Thread[3];
        for (int i = 0; i < 3; i++) {
            RapidAgentSDK.triggerLogcat(1, 64);
            shadowOf(work.getLooper()).idle();
            captures[i] = helper.logcatThread;
            RapidAgentSDK.triggerLogcat(1, 64); // while it runs: ignored, not counted
            shadowOf(work.getLooper()).idle();
            // Two seconds ends each capture, so the next loop's trigger meets no running capture.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            shadowOf(work.getLooper()).idle();
        }
        assertNotSame(captures[0], captures[1]);
        // The third trigger starts no thread, so logcatThread still holds the second capture.
        assertSame(captures[1], captures[2]); // the third is refused
    }

    /** After init, the work thread of this init: the newest one. */
    static HandlerThread initWork() throws Exception {
        initOk();
        // Earlier tests left their own work threads alive, so the thread with the highest id, the
        // newest, is taken.
        return (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("RapidWorkThread")).max(Comparator.comparingLong(Thread::getId)).get();
    }

    /**
     * A missing file reads as "", so polling can begin before the capture has created it.
     */
    static String read(File file) {
        try {
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
