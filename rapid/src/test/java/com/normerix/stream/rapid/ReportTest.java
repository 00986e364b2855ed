/*
 * Checks the records the SDK sends to the metric server for config failures and for streams run on
 * the stub engine. Before each test the config gets SERI 1 and a metric report URL. start() opens
 * a stream whose stub engine ticks only once an hour, so tests feed metrics and events into the
 * call by hand. idleFor() moves the shadow clock and runs what is due on the engine listener's
 * thread, and sent() flushes and filters what arrived. Status reports also wait on real time,
 * hence the Thread.sleep calls before idling.
 */
package com.normerix.stream.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.normerix.stream.rapid.metrics.PlayerStatisticReporter;
import com.normerix.stream.rapid.prt.PrtEventListener;
import com.normerix.stream.rapid.request.HttpClientHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Reports reaching the metric server; SERI 1: a status at most every second of real time. */
public class ReportTest extends SdkTestBase {
    /**
     * The stream of the current test, stopped after each test.
     */
    RapidAgentCall call;

    @Before
    public void fastStatus() throws Exception {
        writeConfig(",\"sdkCfg\":{\"report_url\":\"${host}/rapid/metric/v1\",\"SERI\":1,\"report_level\":1,\"refresh\":600}");
    }

    @After
    public void stop() {
        // Stays null when a test started no stream.
        if (call != null) {
            RapidAgentSDK.stopStream(call);
        }
    }

    static List<JSONObject> sent(String event, int channelId) {
        // Flushing first pushes buffered records to the server. Records with no channel_id read as
        // 0 and so never match a real channel.
        AgentReporter.flush();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : server.metricRecords()) {
            if (r.optString("event").equals(event) && r.optInt("channel_id") == channelId) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Pairs are key then value: metric("a", "1", "b", "2") gives {a=1, b=2}.
     */
    static Map<String, String> metric(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Starts a stream whose engine sends no metrics of its own; the player knows its channel. */
    PlayerStatisticReporter start(RapidAgentUri uri) throws Exception {
        PlayerStatisticReporter player = new PlayerStatisticReporter();
        CountDownLatch ready = new CountDownLatch(1);
        // A one-hour tick keeps the stub engine from sending metrics of its own during the test;
        // the property is cleared in finally.
        System.setProperty("prt.stub.tickMs", "3600000");
        call = RapidAgentSDK.startStream(uri, new RapidAgentSDK.OnPlayListener() {
            public void onPrtEvent(int event, String path, String message) {
                // Only the proxy-ready event matters here: its path becomes the player's data
                // source and releases the wait.
                if (event == RapidAgentSDK.EVENT_PROXY_READY) {
                    player.setDataSource(Uri.parse(path));
                    ready.countDown();
                }
            }

            public void onPrtMetric(Map<String, String> summary) {
            }

            public void onPrtState(Map<String, String> summary) {
            }
        });
        try {
            // the host's clock moves while the engine gets ready, so first_ts is above 0
            for (int waited = 0; !ready.await(50, TimeUnit.MILLISECONDS); waited += 50) {
                assertTrue(waited < 10000);
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            }
        } finally {
            System.clearProperty("prt.stub.tickMs");
        }
        // Zero seconds runs the tasks already due without moving the clock.
        idleFor(0);
        return player;
    }

    /** Moves the clock and lets the engine listener's thread run what is due (the progress). */
    static void idleFor(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        shadowOf(PrtEventListener.workerThread.getLooper()).idle();
    }

    static String fields(JSONObject record, String... names) {
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            // A missing field appends "null", which the expected strings rely on.
            text.append(record.opt(name)).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void failedRefreshAndFailedInitReportTheirExceptions() throws Exception {
        initOk();
        // Exception records without a stream carry this channel id.
        int none = Integer.MIN_VALUE + 1;
        int before = sent("rapid_agent_exception", none).size();
        // With the primary unreachable and no fallback, the refresh due after 601 s fails and is
        // reported.
        HttpClientHolder.client.primaryEndpoint = "http://127.0.0.1:1";
        try {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
            waitFor(() -> sent("rapid_agent_exception", none).size() > before);
        } finally {
            HttpClientHolder.client.primaryEndpoint = null;
        }
        // The failed init adds a second exception record after the refresh's.
        assertTrue(init("wrong-key", VNO_TOKEN, USER_TOKEN, server.getUrl()).startsWith("false:"));
        waitFor(() -> sent("rapid_agent_exception", none).size() > before + 1);
        List<JSONObject> sent = sent("rapid_agent_exception", none);
        assertEquals(before + 2, sent.size());
        // The refresh failure is type 100, subtype 7; the init failure below is type 101, subtype
        // 6, with the feedback text as its description.
        assertEquals("100 7", fields(sent.get(before), "exp_type", "exp_subtype"));
        assertEquals("101 6 {desc=ConfigException,config parse error, code : 403, msg : signature mismatch}",
                fields(sent.get(before + 1), "exp_type", "exp_subtype", "exp_desc"));
    }

    @Test
    public void liveStreamReportsStartupOnceAndStatusDeltas() throws Exception {
        initOk();
        int id = start(new RapidAgentLiveUri("live-report")).channelId;
        // recv_ts_ok_t_fs is a running total, 100 and then 120, so the two status records carry
        // 100 and 120 - 100 = 20.
        call.onPrtMetric(metric("recv_ts_ok_t_fs", "100", "tRRtt", "7"));
        idleFor(13);
        call.onPrtMetric(metric("recv_ts_ok_t_fs", "120"));
        // Status is limited by real time, so without a real second the second status would not be
        // sent.
        Thread.sleep(1000);
        idleFor(10);
        List<JSONObject> startup = sent("rapid_agent_startup", id);
        assertEquals(1, startup.size());
        // The round-trip time 7 comes from tRRtt. This test never sets a player type, and the
        // record carries 9999.
        assertEquals("7 9999", fields(startup.get(0), "tr_rtt", "player_type"));
        assertTrue(startup.get(0).getInt("first_ts") > 0);
        List<JSONObject> status = sent("rapid_agent_status", id);
        assertEquals(2, status.size());
        assertEquals(100, status.get(0).getInt("recv_ts_ok_svr_p"));
        assertEquals(20, status.get(1).getInt("recv_ts_ok_svr_p"));
    }

    @Test
    public void engineErrorAndCrashAreReported() throws Exception {
        initOk();
        int id = start(new RapidAgentLiveUri("live-error")).channelId;
        // Engine event 2304 becomes an error record with source "engine" and level 0.
        call.onPrtEvent(2304, "", "no index");
        call.onPrtMetric(metric("preCrashThreadName", "decoder", "curMetricSec", "900", "preCrashSec", "800",
                "preCrashAddr", "0x1f", "preCrashRunSec", "60"));
        assertEquals("engine 2304 no index 0",
                fields(sent("rapid_agent_error", id).get(0), "source", "err_code", "err_desc", "err_level"));
        boolean crash = false;
        for (JSONObject r : sent("rapid_agent_exception", Integer.MIN_VALUE + 1)) {
            // Crash metrics become an exception of subtype 8 whose description joins curMetricSec,
            // preCrashSec, preCrashAddr and preCrashRunSec with commas.
            crash |= fields(r, "exp_subtype", "exp_desc").equals("8 {desc=900,800,0x1f,60}");
        }
        assertTrue(crash);
    }

    @Test
    public void statusOncePerIntervalWithItsValuesReset() throws Exception {
        initOk();
        int id = start(new RapidAgentLiveUri("live-interval")).channelId;
        // Both metrics arrive before the first status, so the bytes add up to 10 + 5 = 15 and the
        // delay keeps the larger value, 60.
        call.onPrtMetric(metric("recv_ts_ok_bytes_prt_p", "10", "ts_max_fwd_delay", "60"));
        call.onPrtMetric(metric("recv_ts_ok_bytes_prt_p", "5", "ts_max_fwd_delay", "40"));
        idleFor(13);
        call.onPrtMetric(metric("recv_ts_ok_bytes_prt_p", "7", "ts_max_fwd_delay", "30"));
        idleFor(10);
        // No real second has passed since the first status, so a second one is not yet sent.
        assertEquals(1, sent("rapid_agent_status", id).size());
        Thread.sleep(1000);
        idleFor(10);
        Thread.sleep(1000);
        idleFor(10);
        List<JSONObject> status = sent("rapid_agent_status", id);
        // The list still holds two records after both further intervals.
        assertEquals(2, status.size());
        assertEquals("15 60", fields(status.get(0), "recv_ts_ok_bytes_svr_p", "max_fwd_delay"));
        // After the first status the figures start again from zero, so the second status shows
        // only 7 and 30.
        assertEquals("7 30", fields(status.get(1), "recv_ts_ok_bytes_svr_p", "max_fwd_delay"));
        List<JSONObject> errors = sent("rapid_agent_error", id);
        // This error is reported once for the channel over the whole test.
        assertEquals(1, errors.size());
        assertEquals("2306 has no onMetric callback", fields(errors.get(0), "err_code", "err_desc"));
    }

    @Test
    public void metricCountersAndFieldsFollowTheChannelType() throws Exception {
        initOk();
        RapidAgentUri microBlock = new RapidAgentLiveUri("live-mb");
        microBlock.setMicroBlock(true, 1);
        RapidAgentUri[] uris = {microBlock, new RapidAgentCatchupUri("catchup-1", "1700000000", "3600")};
        // Micro-block: 7 from recvBkFromPmT, 3 as 2 + 1 from the peer and storage counts, no play
        // rate, and 35 as 30 + 5 from the forward and engine delays. Catch-up: 50 from
        // recv_ts_ok_t_fs, 4 from m_Period_Ok and the play rate 99, but no engine delay.
        String[] expected = {"7 3 1 null 35", "50 0 4 99 null"};
        for (int i = 0; i < uris.length; i++) {
            int id = start(uris[i]).channelId;
            call.onPrtMetric(metric("recvBkFromPmT", "7", "recvBkFromPeerT", "2", "recvBkFromStorageT", "1",
                    "recv_ts_ok_t_fs", "50", "m_Period_Ok", "4", "m_play_Rate", "99",
                    "ts_avg_fwd_delay", "30", "ts_avg_eng_delay", "5"));
            idleFor(13);
            assertEquals(expected[i], fields(sent("rapid_agent_status", id).get(0), "recv_ts_ok_svr_p",
                    "recv_ts_ok_peer_p", "index_total_times", "m_play_rate", "engine_delay"));
            RapidAgentSDK.stopStream(call);
        }
    }

    @Test
    public void startupMergesPlayerAndEngineSidesInEitherOrder() throws Exception {
        initOk();
        // Round 0 feeds the engine side first and round 1 the player side first.
        for (int playerFirst = 0; playerFirst < 2; playerFirst++) {
            PlayerStatisticReporter player = start(new RapidAgentLiveUri("live-merge-" + playerFirst));
            player.setPlayerType(2, 1);
            player.prepareAsync();
            JSONObject playerSide = new JSONObject().put("prepare_ms", 5);
            Runnable[] sides = {() -> call.onPrtMetric(metric("tRRtt", "7")),
                    () -> player.startupPerformance(playerSide)};
            sides[playerFirst].run();
            // One side alone sends no startup record.
            assertEquals(0, sent("rapid_agent_startup", player.channelId).size());
            sides[1 - playerFirst].run();
            List<JSONObject> startup = sent("rapid_agent_startup", player.channelId);
            assertEquals(1, startup.size());
            // The single record merges the player's prepare_ms and type with the engine's
            // round-trip time.
            assertEquals("5 2 7", fields(startup.get(0), "prepare_ms", "player_type", "tr_rtt"));
            assertTrue(startup.get(0).getInt("first_ts") > 0);
            RapidAgentSDK.stopStream(call);
        }
    }
}
