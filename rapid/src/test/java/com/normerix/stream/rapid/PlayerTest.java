/*
 * Drives the player factory of RapidAgentPlayerSDK against the stub engine, whose JniApiImpl
 * records each native call as text. Live URIs give a StreamingMediaPlayer that opens an engine
 * channel and plays through a local proxy URL. Direct sources, or builders with stream start
 * turned off, give a DirectMediaPlayer that opens no channel. Further tests check the catch-up
 * time window, the DRM info passed to the player and what init stores for the player side.
 */
package com.normerix.stream.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.normerix.stream.rapid.identity.DeviceIdProvider;
import com.normerix.stream.rapid.metrics.DirectMediaPlayer;
import com.normerix.stream.rapid.metrics.PlayerStatisticReporter;
import com.normerix.stream.rapid.metrics.StreamingMediaPlayer;
import com.normerix.stream.rapid.player.RapidAgentPlayer;
import com.normerix.stream.rapid.player.RapidMediaPlayer;
import com.stream.prt.utils.JniApiImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerTest extends SdkTestBase {
    static final JniApiImpl engine = JniApiImpl.getInstance();

    static long opened(String sid) {
        // The trailing "&" keeps one sid from matching a longer one, so "direct-p1" does not count
        // "direct-p10".
        return engine.calls.stream().filter(c -> c.startsWith("openChannel sid=" + sid + "&")).count();
    }

    @Test
    public void livePlayerStartsStreamAndReportsStartup() throws Exception {
        initOk();
        RapidAgentLiveUri uri = new RapidAgentLiveUri("live-p1");
        uri.setAdaptiveBitrate(true);
        RapidMediaPlayer player = (RapidMediaPlayer) RapidAgentPlayerSDK.createMediaPlayer(app, uri);
        assertTrue(player instanceof StreamingMediaPlayer);
        player.prepareAsync();
        player.start();
        waitFor(player::isPlaying);
        // The proxy URL carries the engine channel number as its first path segment.
        Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/(\\d+)/live-p1\\.m3u8").matcher(player.getDataSource());
        assertTrue(player.getDataSource(), m.matches());
        int channel = Integer.parseInt(m.group(1));
        // Waits until the bandwidth estimate differs from 1000000 and the status map for the
        // channel holds a render rate.
        waitFor(() -> player.getBandwidthMeter().getBitrateEstimate() != 1000000L
                && AgentReporter.getInstance().getStatusMap(channel).containsKey("ren_rate"));
        JSONObject[] startup = new JSONObject[1];
        waitFor(() -> {
            // Flushing on each poll pushes buffered records to the metric server; the last
            // matching startup record is kept.
            AgentReporter.flush();
            server.metricRecords().stream().filter(r -> r.optInt("channel_id") == channel
                    && "rapid_agent_startup".equals(r.optString("event"))).forEach(r -> startup[0] = r);
            return startup[0] != null;
        });
        assertTrue(startup[0].toString(), startup[0].has("first_render_ms") && startup[0].has("tr_rtt"));
        player.release();
        // Releasing the player must close its engine channel.
        waitFor(() -> engine.calls.contains("closeChannel " + channel));
    }

    @Test
    public void directPlayersStartNoStream() throws Exception {
        initOk();
        RapidAgentPlayer byUri = new RapidAgentPlayerSDK.RapidAgentPlayerBuilder(app, new RapidAgentLiveUri("direct-p1"))
                .setEnableStartStream(false).build();
        RapidAgentSource source = new RapidAgentSource("http://cdn.example/a/b.m3u8");
        RapidAgentPlayer bySource = RapidAgentPlayerSDK.createMediaPlayer(app, source);
        assertTrue(byUri instanceof DirectMediaPlayer && bySource instanceof DirectMediaPlayer);
        byUri.setDataSource("http://127.0.0.1:1/77/direct-p1.m3u8");
        for (RapidAgentPlayer p : new RapidAgentPlayer[]{byUri, bySource}) {
            p.prepareAsync();
            // Idling the main looper lets the asynchronous prepare finish before start.
            shadowOf(Looper.getMainLooper()).idle();
            p.start();
            assertTrue(p.isPlaying());
        }
        assertEquals(source.getPath(), bySource.getDataSource());
        // No channel was opened for the URI built with stream start turned off.
        assertEquals(0, opened("direct-p1"));
        // a path the player refuses gives no player
        source.path = null;
        assertThrows(IllegalArgumentException.class, () -> RapidAgentPlayerSDK.createMediaPlayer(app, source));
    }

    @Test
    public void timeShiftCatchupSetsWindow() throws Exception {
        initOk();
        // The programme started 10 minutes ago.
        long epgStart = System.currentTimeMillis() - 600000;
        StreamingMediaPlayer p = (StreamingMediaPlayer) RapidAgentPlayerSDK.createMediaPlayer(app,
                new RapidAgentCatchupUri("cu-p1", String.valueOf(epgStart), "3600", 30));
        // The start offset is at least the 600000 ms since the programme began and no more than
        // the time elapsed by now. The end lies the 30-second argument earlier: a start of 600000
        // gives an end of 570000.
        assertTrue(p.timeShiftStart >= 600000 && p.timeShiftStart <= System.currentTimeMillis() - epgStart);
        assertEquals(p.timeShiftStart - 30000, p.timeShiftEnd);
    }

    @Test
    public void drmType1PassesLicenceAndHeaders() throws Exception {
        initOk();
        RapidAgentLiveUri uri = new RapidAgentLiveUri("drm-p1");
        uri.setDrmType(RapidAgentSource.DRM_TYPE_WIDEVINE);
        uri.setDrmLicenseUrl("https://lic.example/wv");
        uri.setDrmHeaders(Map.of("auth", "k1"));
        RapidAgentPlayerSDK.createMediaPlayer(app, uri);
        // The DRM settings are checked through the player's log line, including secure=true for
        // this type.
        assertTrue(ShadowLog.getLogsForTag("RapidMediaPlayer").stream().anyMatch(l -> l.msg.startsWith(
                "setDrmInfo type=1 secure=true license=https://lic.example/wv headers={auth=k1}")));
    }

    @Test
    public void sdkInitStoresCodecRanks() throws Exception {
        // Clearing the cached preferences makes init write the codec ranks afresh.
        DeviceIdProvider.preferences = null;
        initOk();
        assertEquals(AgentReporter.getInstance(), PlayerStatisticReporter.reporter);
        assertEquals(1005, AppInfo.playerVersion);
        android.content.SharedPreferences prefs = app.getSharedPreferences("RapidAgentSDK", 0);
        assertEquals(600, prefs.getInt("h264_mediacodec_rank", 0));
        assertEquals(600, prefs.getInt("h265_mediacodec_rank", 0));
    }
}
