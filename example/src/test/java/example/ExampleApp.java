/*
 * Runs one example session of the SDK on a Robolectric host, against a stub gateway built from
 * config.json that serves both config and metrics. It initializes the SDK and waits for its
 * callback. It then plays a live stream through an SDK player and a catch-up stream through
 * startStream, lets about four seconds pass, and stops both. Last, it flushes the reporter and
 * prints every metric record the stub received. All output goes to standard out with an
 * "[example]" prefix.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.normerix.stream.rapid.AgentReporter;
import com.normerix.stream.rapid.AppInfo;
import com.normerix.stream.rapid.RapidAgentCall;
import com.normerix.stream.rapid.RapidAgentCatchupUri;
import com.normerix.stream.rapid.RapidAgentLiveUri;
import com.normerix.stream.rapid.RapidAgentPlayerSDK;
import com.normerix.stream.rapid.RapidAgentSDK;
import com.normerix.stream.rapid.player.RapidAgentPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stub.server.GatewayServer;

/**
 * An app's part, with Robolectric as the Android host: init the SDK against the config server of
 * stubs/ (serving config.json), play a live stream with an SDK player and a catch-up stream
 * through startStream, print what comes back, then what the metric server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * A -Dexample.<name>=value system property overrides the default, for example
     * -Dexample.vnoId=x.
     */
    static String arg(String name, String fallback) {
        return System.getProperty("example." + name, fallback);
    }

    static void say(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Scans the public fields of RapidAgentSDK and returns the name of the first EVENT_ field
     * whose int value equals code. Fields that are not int constants throw and are skipped. An
     * unmatched code prints as hex, for example 26 gives "0x1a".
     */
    static String event(int code) {
        for (Field f : RapidAgentSDK.class.getFields()) {
            try {
                if (f.getName().startsWith("EVENT_") && f.getInt(null) == code) return f.getName();
            } catch (Exception e) {
                // not an int constant
            }
        }
        return String.format("0x%x", code);
    }

    /** Real time passes; the host moves the Android clock and runs the main thread with it. */
    static void pass(int ms) throws InterruptedException {
        // Works in 250 ms steps, so a request that is not a multiple of 250 rounds up: 300 gives
        // two steps, or 500 ms. Sleeping lets background threads run in real time. Advancing the
        // shadow clock and idling the main looper then runs the main-thread tasks that came due in
        // that step.
        for (int t = 0; t < ms; t += 250) {
            Thread.sleep(250);
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void main() throws Exception {
        // The port is example.port, or 0 when that is unset; everything later uses getUrl for the
        // real address. The vno registered here matches the defaults that init passes below, so a
        // run with no overrides is accepted.
        GatewayServer server = new GatewayServer(Integer.getInteger("example.port", 0), new File("config.json"))
                .addVno("vno-token-1", "vno-1", "vno-secret-1");
        server.acceptUserToken("user-token-1");
        server.start();
        say("config and metric server: " + server.getUrl());

        Application app = RuntimeEnvironment.getApplication();
        // the host grants what the app declares
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        // The callback completes the future with "ok: feedback", so a successful init yields a
        // string starting with "true".
        CompletableFuture<String> init = new CompletableFuture<>();
        RapidAgentSDK.init(app, RapidAgentSDK.DEVICE_PLATFORM_PHONE, arg("appName", "ExampleApp"),
                arg("vnoId", "vno-1"), arg("secretKey", "vno-secret-1"), arg("vnoToken", "vno-token-1"),
                arg("userToken", "user-token-1"), arg("uid", "uid-1"), arg("server", server.getUrl()),
                (ok, feedback) -> init.complete(ok + ": " + feedback));
        // Throws a TimeoutException if init has not answered within 30 seconds.
        String result = init.get(30, TimeUnit.SECONDS);
        say("init " + result);
        // A failed init stops the server and ends the test without failing it.
        if (!result.startsWith("true")) {
            server.stop();
            return;
        }

        RapidAgentPlayer player = RapidAgentPlayerSDK.createMediaPlayer(app, new RapidAgentLiveUri("cctv1"));
        player.setOnPreparedListener(p -> say("live player prepared, plays " + p.getDataSource()));
        player.setOnInfoListener((p, what, extra) -> { say("live player info " + what + " (first frame)"); return true; });
        player.setOnErrorListener((p, what, extra) -> { say("live player error " + what + "/" + extra); return true; });
        player.prepareAsync();
        player.start();

        // Unix seconds one hour back; the catch-up uri takes it as a string.
        long epgStart = System.currentTimeMillis() / 1000 - 3600;
        RapidAgentCall call = RapidAgentSDK.startStream(new RapidAgentCatchupUri("cctv1", "" + epgStart, "1800"),
                new RapidAgentSDK.OnPlayListener() {
                    // The state listener can only be set once the call exists, which is here.
                    public void onPrtStarted(RapidAgentCall c) {
                        c.setStateChangedListener((status, channel, uri) -> say("catch-up status " + status + " channel " + channel));
                    }
                    public void onPrtEvent(int code, String service, String message) {
                        // On the proxy-ready event, the service argument carries the address to
                        // play, so it is printed as such.
                        say("catch-up event " + event(code) + (code == RapidAgentSDK.EVENT_PROXY_READY
                                ? ", play address " + service : " " + service + " " + message));
                    }
                    public void onPrtMetric(Map<String, String> m) {
                        say("catch-up metric: play rate " + m.get("m_play_Rate") + "%, " + m.get("connectedPeers") + " peers");
                    }
                    public void onPrtState(Map<String, String> summary) {
                    }
                });
        RapidAgentSDK.triggerLogcat(1, 64); // the config's log section allows state 1 for 2 s
        // Sixteen steps of 250 ms.
        pass(4000);

        player.stop();
        player.release();
        RapidAgentSDK.stopStream(call);
        // logDir is the "log" folder under the work path. When the file is absent, the count is 0.
        File log = new File(AppInfo.logDir, "logcat.log");
        say("logcat.log: " + (log.exists() ? Files.readAllLines(log.toPath()).size() : 0) + " lines captured");
        // Posts the held records now, in this thread, so they reach the server before
        // metricRecords is read; with no metric server set, they stay held.
        AgentReporter.flush();
        List<JSONObject> records = server.metricRecords();
        Map<String, Integer> byEvent = new TreeMap<>();
        // Counts records per event name, sorted by name; a record without an event counts under
        // "".
        records.forEach(r -> byEvent.merge(r.optString("event"), 1, Integer::sum));
        say("metric server received " + records.size() + " records: " + byEvent);
        for (JSONObject r : records) {
            say("  " + r);
        }
        server.stop();
    }
}
