/*
 * Checks engine rules from the prt package using StreamTest's helpers. Several tests hold the
 * engine thread and reach ENGINE's private channels map and each channel's listener by reflection,
 * so they can inject events the engine would send before the SDK moves on. The cases are: front
 * info merged into the play channel's parameters, a ready event arriving after stop, the
 * parameters and token each URI kind opens with, the protocol of each solution type and the server
 * name of each address, and which call a startup timeout fails.
 */
package com.normerix.stream.rapid.prt;

import static com.normerix.stream.rapid.RapidAgentCall.Status.*;
import static com.normerix.stream.rapid.StreamTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.normerix.stream.rapid.*;
import com.normerix.stream.rapid.identity.ConfigStore;
import com.stream.prt.JniPrtListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class EngineRulesTest extends SdkTestBase {
    @Test
    public void frontInfoOfTheRequestChannelRidesOnTheCall() throws Exception {
        init();
        Player p = new Player();
        CountDownLatch gate = holdEngine();
        try {
            RapidAgentSDK.startStream(new RapidAgentVodUri("vod-f"), p);
            Map<Integer, ?> channels = (Map<Integer, ?>) field(ENGINE, "channels");
            // The highest id is taken as the request channel that startStream just opened.
            int id = Collections.max(channels.keySet());
            ((JniPrtListener) field(channels.get(id), "listener")).onEvent(id, RapidAgentSDK.EVENT_FRONT_INFO_TO_PLAY,
                    "a=1&c=1=2&d=&&=x&a=3&b=2", "");
        } finally {
            gate.countDown();
        }
        await(() -> p.states.contains(READY));
        // Traced from a=1&c=1=2&d=&&=x&a=3&b=2: c=1=2, d= and the empty pair are dropped, =x
        // stays, and the repeated a keeps its first place with the last value, 3.
        assertTrue(line("openChannel sid=vod-f&").contains("&abr=0&a=3&=x&b=2&tracker="));
        RapidAgentSDK.stopStream(p.call);
    }

    @Test
    public void readyInFlightWhenTheCallStopsStartsNoEndlessProgress() throws Exception {
        init();
        Player p = new Player();
        CountDownLatch gate = holdEngine();
        PrtEventListener listener;
        try {
            RapidAgentSDK.startStream(new RapidAgentLiveUri("live-late"), p);
            Map<Integer, ?> channels = (Map<Integer, ?>) field(ENGINE, "channels");
            // Taken before stopStream so the late event can still be fed to the closed channel's
            // listener.
            listener = (PrtEventListener) field(channels.get(p.channel), "listener");
            RapidAgentSDK.stopStream(p.call);
            // the engine's ready event was already under way when the channel closed
            listener.onEvent(p.channel, RapidAgentSDK.EVENT_PROXY_READY, "", "ready");
        } finally {
            gate.countDown();
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(14));
        // Running the worker looper after 14 seconds lets any message due by then run, after which
        // no message with what 2 may remain queued.
        shadowOf(PrtEventListener.workerThread.getLooper()).idle();
        assertFalse(listener.handler.hasMessages(2));
    }

    @Test
    public void channelParamsComeFromUriConfigAndToken() throws Exception {
        RapidAgentLiveUri live = new RapidAgentLiveUri("live-p", null, "route-p");
        live.customInfo = "custom p";
        live.setMicroBlock(true, 3);
        RapidAgentUri[] uris = {live, new RapidAgentCatchupUri("ts-p", "1700000000", "60", 30), new RapidAgentVodUri("vod-p")};
        String[] want = {"type=live&mb=1&mbl=3&route=route-p&custom=custom p&proto=PRPD",
                "type=catchup&epgStart=1700000000&epgDuration=60&ts=1&tsDelay=30&proto=TIMESHIFT", "type=vod&mb=0&proto=PRPD"};
        for (int i = 0; i < 3; i++) {
            Player p = start(uris[i]);
            Map<String, String> m = new HashMap<>();
            // substring(12) drops openChannel and its space, and each value is URL-decoded so
            // custom p compares with its space.
            for (String kv : line("openChannel sid=" + uris[i].streamId + "&").substring(12).split("&")) {
                m.put(kv.split("=")[0], URLDecoder.decode(kv.split("=")[1], "UTF-8"));
            }
            // servers of the config: live 1, catch-up 2, VOD 3
            for (String kv : (want[i] + "&tracker=127.0.0.1:730" + (i + 1) + "&prt=127.0.0.1:720" + (i + 1)
                    + "&svid=127.0.0.1:710" + (i + 1)).split("&")) {
                assertEquals(kv, kv.split("=")[1], m.get(kv.split("=")[0]));
            }
            // The token's plaintext binds the device id and stream id, then 16 alphanumeric nonce
            // characters and the ConfigStore token.
            String tk = token(m.get("token"));
            assertTrue(tk, tk.matches(Pattern.quote("uid=" + AppInfo.deviceId + "&sid=" + uris[i].streamId)
                    + "&nonce=[0-9A-Za-z]{16}" + Pattern.quote("&tk=" + ConfigStore.getToken())));
            // Expected channel types are 1 for live, 3 for catch-up and 4 for VOD; after stop the
            // play state is -1.
            assertEquals(new int[]{1, 3, 4}[i], ChannelStatsRegistry.getState(p.channel).type);
            RapidAgentSDK.stopStream(p.call);
            assertEquals(-1, ChannelStatsRegistry.getState(p.channel).playState);
        }
        // no protocol for the solution type: the load fails
        ProtocolUtil.settings.put("solution_type", 10L);
        Player p = new Player();
        RapidAgentSDK.startStream(new RapidAgentLiveUri("live-bad"), p);
        // Put back before the assert so later tests get a loadable solution type; the failed load
        // leaves the call at CALLING.
        ProtocolUtil.settings.put("solution_type", 0L);
        assertEquals(List.of(IDLE, CALLING), p.states);
    }

    @Test
    public void protocolOfEachSolutionTypeAndServerNameOfEachAddress() throws Exception {
        String[] names = {"PRPD", "MPT", "MPQ", "PRPD", "DRM", "DRM", "RPD", "DRM", "DRM", "PRPD"};
        for (int i = 0; i < 13; i++) {
            // Solution types 0 to 9 map through names, and 100 to 102 all give TIMESHIFT; -1, 10,
            // 99 and 103 throw.
            assertEquals(i < 10 ? names[i] : "TIMESHIFT", ProtocolUtil.getProtocol(i < 10 ? i : 90 + i));
        }
        for (int bad : new int[]{-1, 10, 99, 103}) {
            assertThrows(IllegalStateException.class, () -> ProtocolUtil.getProtocol(bad));
        }
        init();
        // Names come from the config loaded by init; an address not in it gives unknown, and null
        // gives null.
        assertEquals("turbo-live-1", ProtocolUtil.resolveName("127.0.0.1:7101"));
        assertEquals("prt-vod-1", ProtocolUtil.resolveName("127.0.0.1:7203"));
        assertEquals("tracker-catchup-1", ProtocolUtil.resolveName("127.0.0.1:7302"));
        assertEquals("unknown", ProtocolUtil.resolveName("10.0.0.1:7101"));
        assertNull(ProtocolUtil.resolveName(null));
    }

    @Test
    public void startupTimeoutFailsOnlyACallThatNeverGotReady() throws Exception {
        Player vod = start(new RapidAgentVodUri("vod-t"));
        Player live = new Player();
        CountDownLatch gate = holdEngine();
        try {
            // Started while the engine is held, so the live call cannot get ready before the
            // 31-second jump fires its timeout; it reports event 2305 and then stops to RELEASED.
            RapidAgentSDK.startStream(new RapidAgentLiveUri("live-t"), live);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
            await(() -> live.states.contains(ERROR));
            RapidAgentSDK.stopStream(live.call);
        } finally {
            gate.countDown();
        }
        assertEquals(List.of(IDLE, CALLING, CONNECTED, ERROR, RELEASED), live.states);
        assertTrue(live.events.contains("2305 "));
        // the VOD call's request channel never got ready: its timeout must not fail the call
        assertEquals(List.of(IDLE, REQUESTING, REQUESTED, CALLING, CONNECTED, READY), vod.states);
        RapidAgentSDK.stopStream(vod.call);
    }
}
