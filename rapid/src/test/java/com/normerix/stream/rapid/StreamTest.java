/*
 * Drives whole streams through RapidAgentSDK against the JniApiImpl singleton, whose calls list
 * the tests read as text lines such as closeChannel with an id. start inits the SDK, holds the
 * engine thread while startStream runs so Player.onPrtStarted sets its state listener before any
 * engine event, then waits for READY. stop ends the call and checks that it finished RELEASED with
 * its channel closed. The tests cover each URI kind, the front-info request of catch-up and VOD,
 * startup timeouts, call and engine controls and the external decryptor.
 */
package com.normerix.stream.rapid;

import static com.normerix.stream.rapid.RapidAgentCall.Status.*;
import static org.junit.Assert.*;

import com.normerix.stream.rapid.identity.ConfigStore;
import com.normerix.stream.rapid.prt.EngineLoader;
import com.stream.prt.utils.AESSecurityPrt;
import com.stream.prt.utils.JniApiImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

public class StreamTest extends SdkTestBase {
    public static final JniApiImpl ENGINE = JniApiImpl.getInstance();

    /**
     * Callbacks arrive on SDK threads while the test thread reads, hence the copy-on-write lists
     * and the volatile count.
     */
    public static class Player implements RapidAgentSDK.OnPlayListener {
        public final List<RapidAgentCall.Status> states = new CopyOnWriteArrayList<>();
        public final List<String> events = new CopyOnWriteArrayList<>();
        volatile int metrics;
        public RapidAgentCall call;
        public int channel;

        @Override public void onPrtStarted(RapidAgentCall c) {
            call = c;
            // channel takes the id of every state change, so it holds the latest one; states
            // reported before this listener is set are not recorded.
            c.setStateChangedListener((s, id, uri) -> { channel = id; states.add(s); });
        }
        /**
         * An event with an empty path is stored as its code and a trailing space, which is how the
         * tests match it.
         */
        @Override public void onPrtEvent(int code, String path, String msg) { events.add(code + " " + path); }
        @Override public void onPrtMetric(Map<String, String> m) { metrics++; }
        @Override public void onPrtState(Map<String, String> m) { }
    }

    public static void init() throws Exception {
        System.setProperty("prt.stub.tickMs", "200");
        initOk();
    }

    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Holds the engine's thread until the gate opens. */
    public static CountDownLatch holdEngine() throws Exception {
        // The submitted task blocks the engineThread executor on the returned latch, and the
        // one-minute bound lets it end even if a test never counts down. Callers open the gate in
        // finally, so a throwing startStream does not leave it held.
        CountDownLatch gate = new CountDownLatch(1);
        ((ExecutorService) field(ENGINE, "engineThread")).submit(() -> gate.await(1, TimeUnit.MINUTES));
        return gate;
    }

    /** After init, starts uri till READY. */
    public static Player start(RapidAgentUri uri) throws Exception {
        init();
        Player p = new Player();
        // no event before the listener knows its channel
        CountDownLatch gate = holdEngine();
        try {
            RapidAgentSDK.startStream(uri, p);
        } finally {
            gate.countDown();
        }
        waitFor(() -> p.states.contains(READY));
        return p;
    }

    /**
     * waitFor is package-private, so this public form lets tests in other packages, such as prt,
     * poll too.
     */
    public static void await(BooleanSupplier c) throws Exception {
        waitFor(c);
    }

    /** The last engine call starting with prefix, or "". */
    public static String line(String prefix) {
        // reduce keeps the later of each pair, so the last match wins; the empty string lets
        // callers assert that no such call was made.
        return ENGINE.calls.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse("");
    }

    /** An engine token, decrypted with the key of engineCfg's secret_key. */
    public static String token(String base64) {
        return AESSecurityPrt.decryptFromBase64(EngineLoader.deriveKey("engine-secret-1"), base64);
    }

    static void assertReadyAt(Player p, RapidAgentUri uri) {
        String host = "127.0.0.1:" + ENGINE.getProxyPort();
        assertTrue(p.events.contains(RapidAgentSDK.EVENT_PROXY_READY + (uri.isMicroBlock()
                ? " mls://" + host + "/" + uri.streamId + "?channel=" + p.channel
                : " http://" + host + "/" + p.channel + "/" + uri.streamId + ".m3u8")));
    }

    static void stop(Player p) {
        RapidAgentSDK.stopStream(p.call);
        // Checked right after stopStream returns, so RELEASED must already have been delivered by
        // then.
        assertEquals(RELEASED, p.states.get(p.states.size() - 1));
        assertTrue(ENGINE.calls.contains("closeChannel " + p.channel));
    }

    @Test
    public void liveStreamGetsReadyThenMetricsAndStops() throws Exception {
        RapidAgentLiveUri mb = new RapidAgentLiveUri("live-mb"), goose = new RapidAgentLiveUri("live-goose");
        mb.setMicroBlock(true, 1);
        goose.setMicroBlock(true, 2);
        goose.setDrmType(RapidAgentSource.DRM_TYPE_GOOSE);
        for (RapidAgentUri uri : new RapidAgentUri[]{new RapidAgentLiveUri("live-1"), mb, goose}) {
            Player p = start(uri);
            assertEquals(List.of(IDLE, CALLING, CONNECTED, READY), p.states);
            assertReadyAt(p, uri);
            waitFor(() -> p.metrics > 0);
            stop(p);
        }
        // The goose URI is expected to report no micro block at the end, although
        // setMicroBlock(true, 2) was called on it.
        assertFalse(goose.isMicroBlock());
    }

    @Test
    public void catchupAndVodRequestFrontInfoFirst() throws Exception {
        for (RapidAgentUri uri : new RapidAgentUri[]{new RapidAgentCatchupUri("cu-1", "1700000000", "3600"),
                new RapidAgentCatchupUri("ts-1", "1700000000", "3600", 30), new RapidAgentVodUri("vod-1")}) {
            Player p = start(uri);
            assertEquals(List.of(IDLE, REQUESTING, REQUESTED, CALLING, CONNECTED, READY), p.states);
            assertReadyAt(p, uri);
            // The & after the id stops one stream id from matching a longer id that starts with
            // it.
            List<String> opens = ENGINE.calls.stream().filter(l -> l.startsWith("openChannel sid=" + uri.streamId + "&"))
                    .toList();
            // Exactly two opens: the first asks for front info with request=1, and the second is
            // the play channel, which must carry no request= but a 16-hex-digit pid, start and
            // dur.
            assertTrue(opens.size() == 2 && opens.get(0).contains("&request=1&"));
            assertTrue(opens.get(1).matches("(?!.*request=).*&pid=\\p{XDigit}{16}&start=\\d+&dur=\\d+&.*"));
            stop(p);
        }
    }

    @Test
    public void startStreamBeforeInitThrows() {
        RapidAgentSDK.uninit();
        IOException e = assertThrows(IOException.class, () -> RapidAgentSDK.startStream(new RapidAgentVodUri("v"), null));
        assertEquals("must init sdk first", e.getMessage());
    }

    @Test
    public void stoppedCallWhoseChannelNeverOpenedHearsNoStartupTimeout() throws Exception {
        init();
        Player stopped = new Player(), running = new Player();
        RapidAgentSDK.startStream(new RapidAgentLiveUri(""), stopped); // the engine refuses an empty id
        RapidAgentSDK.startStream(new RapidAgentVodUri(""), running);
        RapidAgentSDK.stopStream(stopped.call);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // both timeouts run on one thread, the stopped call's first; the call hears the event after
        // the player, so the wait is on its status
        waitFor(() -> running.states.contains(ERROR));
        assertTrue(running.events.contains(RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT + " "));
        assertEquals(List.of(IDLE, REQUESTING, ERROR), running.states);
        // The stopped call never left CALLING before RELEASED and heard no event, so its timeout
        // had no effect.
        assertEquals(List.of(IDLE, CALLING, RELEASED), stopped.states);
        assertEquals(List.of(), stopped.events);
        RapidAgentSDK.stopStream(running.call);
    }

    @Test
    public void callControlsReachTheEngine() throws Exception {
        RapidAgentCatchupUri uri = new RapidAgentCatchupUri("ts-2", "1700000000", "3600", 30);
        Player p = start(uri);
        int id = p.channel;
        p.call.updateTokens("auth-2", "stream-2");
        // With tsDelay 30, the engine lines checked below expect 50 to arrive as 90 and 200 to
        // arrive unchanged.
        p.call.requestTimeShiftData(50);
        p.call.requestTimeShiftData(200);
        p.call.notifyBuffering(300);
        p.call.notifyBuffering(400);
        p.call.sendFrontLog("front log");
        uri.setTimeShift(false);
        // After time shift is turned off on the URI, this request makes no engine call.
        p.call.requestTimeShiftData(300);
        assertEquals("", line("requestTimeShiftData " + id + " 300"));
        // The third space-separated field of the last sendMessage line is a base64 token whose
        // plaintext ends with the auth token.
        assertTrue(token(line("sendMessage " + id + " ").split(" ")[2]).endsWith("&tk=auth-2"));
        // the stream token goes under its own key, not under the auth token's
        assertTrue(token(line("updateChannel " + id + " rtkn=").split("rtkn=")[1]).endsWith("&tk=stream-2"));
        assertEquals("", line("updateChannel " + id + " ptkn="));
        for (String l : new String[]{"requestTimeShiftData " + id + " 90", "requestTimeShiftData " + id + " 200",
                "notifyBuffering " + id + " 1 300", "notifyBuffering " + id + " 2 400", "sendFrontLog " + id + " front log"}) {
            assertTrue(l, ENGINE.calls.contains(l));
        }
        stop(p);
    }

    @Test
    public void engineControlsReachTheEngine() throws Exception {
        init();
        assertTrue(ENGINE.calls.contains("startEngine " + AppInfo.engineDir + " prt"));
        // Cleared so the list compared below holds only the calls made from here on.
        ENGINE.calls.clear();
        String t = ConfigStore.getToken();
        // Eight state values yield five setNetworkState lines, each carrying the token from
        // ConfigStore; the other three values make no call.
        for (int s = 0; s < 8; s++) {
            RapidAgentSDK.setNetworkState(s);
        }
        RapidAgentSDK.setForeBackgroundState(false);
        RapidAgentSDK.setForeBackgroundState(true);
        RapidAgentSDK.setPrtEngineLog(true, 8);
        RapidAgentSDK.loadLib("bik-2", "prt-2");
        assertEquals("2.6.1_stub", RapidAgentSDK.engineVersionName());
        // loadLib leaves no line, and getDigitalVersion lines are filtered out so their number
        // does not matter.
        assertEquals(List.of("setNetworkState ETHERNET " + t, "setNetworkState WIFI " + t, "setNetworkState MOBILE " + t,
                "setNetworkState DISCONNECTED " + t, "setNetworkState UNKNOWN " + t, "setRunningMode 1", "setRunningMode 0",
                "setLog true 8", "getVersion"), ENGINE.calls.stream().filter(l -> !l.startsWith("getDigitalVersion")).toList());
    }

    @Test
    public void externalDecryptorServesTheEngine() throws Exception {
        // A one-element array lets the anonymous decryptor count, since Java requires captured
        // locals to be effectively final.
        int[] sent = {0};
        RapidAgentSDK.setExternalDecrypt(new RapidAgentExternalDecrypt() {
            @Override public int sendEncryptedData(int a, int b, int c, long pts, ByteBuffer data, long d, int e) {
                sent[0]++;
                return INPUT_SUCCESS;
            }
            @Override public int receiveDecryptedData(int a, int b, int c, ByteBuffer out, long d, int e) {
                return OUTPUT_ERROR_NO_DATA;
            }
        });
        RapidAgentVodUri uri = new RapidAgentVodUri("drm-1");
        uri.setDrmType(RapidAgentSource.DRM_TYPE_GOOSE);
        Player p = start(uri);
        waitFor(() -> sent[0] > 0);
        // Removing the decryptor while the channel plays is expected to make the SDK report
        // externalDecryptError for that channel.
        RapidAgentSDK.setExternalDecrypt(null);
        waitFor(() -> ENGINE.calls.contains("externalDecryptError " + p.channel + " There is not an invalid external decrypt"));
        stop(p);
    }
}
