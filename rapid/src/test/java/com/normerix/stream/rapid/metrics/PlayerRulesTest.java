/*
 * Checks player-side metrics rules: which player RapidAgentPlayerBuilder creates and with which
 * headers, how PlayerStatisticReporter takes the channel id from a data source, grades errors and
 * summarizes buffering, and how SegmentBandwidthMeter estimates bitrate. Results come back through
 * Robolectric's ShadowLog, as JSON after report under the AgentReporter tag and as create lines
 * under RapidMediaPlayer. Shared static maps are changed only inside try blocks whose finally puts
 * the old value back or removes the key.
 */
package com.normerix.stream.rapid.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.normerix.stream.rapid.AgentReporter;
import com.normerix.stream.rapid.RapidAgentLiveUri;
import com.normerix.stream.rapid.RapidAgentPlayerSDK.RapidAgentPlayerBuilder;
import com.normerix.stream.rapid.RapidAgentSource;
import com.normerix.stream.rapid.config.CommonConfig;
import com.normerix.stream.rapid.player.RapidMediaPlayer;
import com.normerix.stream.rapid.prt.ChannelStatsRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Reports are read from the reporter's log of each record. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    static List<JSONObject> reports(int channel, String event) throws Exception {
        List<JSONObject> out = new java.util.ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AgentReporter")) {
            // Strips the 7 characters of report and its space; other lines under the tag are
            // skipped.
            JSONObject r = l.msg.startsWith("report ") ? new JSONObject(l.msg.substring(7)) : null;
            if (r != null && r.getInt("channel_id") == channel && r.getString("event").equals(event)) out.add(r);
        }
        return out;
    }

    static String lastCreate() {
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("RapidMediaPlayer").stream()
                .filter(i -> i.msg.startsWith("create ")).collect(Collectors.toList());
        return l.get(l.size() - 1).msg;
    }

    static PlayerStatisticReporter statistic(int channel) {
        // Set before the reporter is built, pointing its reports at the AgentReporter singleton.
        PlayerStatisticReporter.reporter = AgentReporter.getInstance();
        PlayerStatisticReporter s = new PlayerStatisticReporter();
        s.setPlayerType(1, 0);
        // The channel id is the first path segment, so /12/a.m3u8 gives 12.
        s.setDataSource(Uri.parse("http://127.0.0.1:9/" + channel + "/a.m3u8"));
        return s;
    }

    @Test
    public void builderHeadersAndPlayerChoice() {
        RapidAgentLiveUri uri = new RapidAgentLiveUri("rules-1");
        uri.setAdaptiveBitrate(true);
        uri.setMicroBlock(true, 1);
        uri.setDrmType(RapidAgentSource.DRM_TYPE_GOOSE);
        RapidMediaPlayer p = (RapidMediaPlayer) new RapidAgentPlayerBuilder(null, uri).setPlayerType(2).build();
        assertTrue(p instanceof StreamingMediaPlayer);
        assertEquals(2, p.getPlayerType());
        // The lookaheads require abr=1, drm=1 and mls=1 inside the headers in any order; goose DRM
        // must not lead to a setDrmInfo call.
        assertTrue(lastCreate(), lastCreate().matches(".*headers=\\{(?=.*abr=1)(?=.*drm=1)(?=.*mls=1).*"));
        assertTrue(ShadowLog.getLogsForTag("RapidMediaPlayer").stream().noneMatch(l -> l.msg.startsWith("setDrmInfo")));

        // put returns the old value, which the finally block restores; with start stream off,
        // default_player_type 3 chooses a DirectMediaPlayer of type 3.
        Object before = PlayerConfig.ijkValues.put("default_player_type", 3);
        try {
            p = (RapidMediaPlayer) new RapidAgentPlayerBuilder(null, uri).setEnableStartStream(false).build();
            assertTrue(p instanceof DirectMediaPlayer);
            assertEquals(3, p.getPlayerType());
        } finally {
            if (before == null) PlayerConfig.ijkValues.remove("default_player_type");
            else PlayerConfig.ijkValues.put("default_player_type", before);
        }
        RapidAgentSource source = new RapidAgentSource("http://cdn.example/1/s.m3u8");
        source.setAdaptiveBitrate(true);
        // A plain CDN source also gives a DirectMediaPlayer, with only the abr header.
        assertTrue(new RapidAgentPlayerBuilder(null, source).build() instanceof DirectMediaPlayer);
        assertTrue(lastCreate(), lastCreate().contains("headers={abr=1} "));
    }

    @Test
    public void setDataSourceFindsChannelId() {
        PlayerStatisticReporter s = statistic(12);
        assertEquals(12, s.channelId);
        // An mls URI gives its channel query parameter.
        s.setDataSource(Uri.parse("mls://127.0.0.1:9/a?channel=7"));
        assertEquals(7, s.channelId);
        // A non-numeric first segment, an rtmp scheme and an mls URI without channel each throw,
        // and the last id, 7, stays in place.
        for (String bad : new String[]{"http://h/live/a.m3u8", "rtmp://h/5/a", "mls://h/a"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> s.setDataSource(Uri.parse(bad)));
        }
        assertEquals(7, s.channelId);
    }

    @Test
    public void errorLevelFollowsFirstRender() throws Exception {
        PlayerStatisticReporter s = statistic(9101);
        // Before the first render, -10000 is reported with err_level 2 and the ERROR_ENGINE error
        // is not reported at all; after MEDIA_INFO_VIDEO_RENDERING_START the same code gets
        // err_level 0.
        s.onError(-10000, 1);
        s.onError(StreamingMediaPlayer.ERROR_ENGINE, 2);
        s.onInfo(RapidMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0, "");
        s.onError(-10000, 3);
        List<JSONObject> errors = reports(9101, "rapid_agent_error");
        assertEquals(errors.toString(), 2, errors.size());
        assertEquals(1, errors.get(0).getInt("err_extra"));
        assertEquals(2, errors.get(0).getInt("err_level"));
        assertEquals(3, errors.get(1).getInt("err_extra"));
        assertEquals(0, errors.get(1).getInt("err_level"));
    }

    static Map<String, Object> download(int segmentCost, int frameCost) {
        return Map.of("segment_cost", segmentCost, "frame_cost", frameCost, "max_block_cost", frameCost + 1,
                "read_block_count", 6, "drop_block_count", 1, "min_block_count", 2, "max_block_count", 8);
    }

    @Test
    public void bufferingSummarizesFromTheLastSlowSegment() throws Exception {
        ChannelStatsRegistry.ChannelState playing = new ChannelStatsRegistry.ChannelState(9102, 3, "", 0L);
        ChannelStatsRegistry.states.add(playing);
        Object level = CommonConfig.values.put("statistic_level", 1);
        try {
            PlayerStatisticReporter s = statistic(9102);
            s.downloadPerformance(download(200, 5));
            s.downloadPerformance(download(1500, 9));
            s.downloadPerformance(download(300, 20));
            s.bufferingPerformance(1, 2000L, "a", "E1");
            s.bufferingPerformance(1, 2000L, "a", "E2");
            s.downloadPerformance(download(900, 5));
            s.bufferingPerformance(1, 2000L, "a", "E3");
            List<JSONObject> r = reports(9102, "rapid_agent_buffering");
            // Traced: sc 1500 and fc 9 come from the second download, and mc 10 is its
            // max_block_cost. ac 850 is the mean of the first two segment costs, 200 and 1500, and
            // vr, ve, min and max are the map's fixed counts. The third download's frame cost, 20,
            // is not used.
            assertEquals("{end:E1,fc:9,sc:1500,ac:850,mc:10,vr:6,ve:1,min:2,max:8}", r.get(0).getString("avb"));
            // Buffering with no new slow segment passes avb through as given, and the 900 segment
            // before E3 does not count as slow.
            assertEquals("E2", r.get(1).getString("avb"));
            assertEquals("E3", r.get(2).getString("avb"));
        } finally {
            ChannelStatsRegistry.states.remove(playing);
            if (level == null) CommonConfig.values.remove("statistic_level");
            else CommonConfig.values.put("statistic_level", level);
        }
    }

    static String segment(int trackType, int blockId, int len, int useMs) {
        return "{trackType:" + trackType + ",blockId:" + blockId + ",len:" + len + ",useMs:" + useMs + "}";
    }

    @Test
    public void segmentMeterCountsMediaTracksInsideTheBlockWindow() {
        SegmentBandwidthMeter meter = new SegmentBandwidthMeter(true, 3);
        // Traced estimates: a track type 3 segment leaves 1000000. Track 1, 100000 bytes in 100
        // ms, gives 100000 × 8 × 1000 / 100 = 8000000. Block 7, outside the 3-block window behind
        // block 10, is ignored. Block 8, 400000 bytes in 10 ms, gives 320000000.
        meter.onSegmentDownloaded(segment(3, 10, 100000, 100));
        assertEquals(1000000L, meter.getBitrateEstimate());
        meter.onSegmentDownloaded(segment(1, 10, 100000, 100));
        assertEquals(8000000L, meter.getBitrateEstimate());
        meter.onSegmentDownloaded(segment(2, 7, 400000, 10));
        assertEquals(8000000L, meter.getBitrateEstimate());
        meter.onSegmentDownloaded(segment(2, 8, 400000, 10));
        assertEquals(320000000L, meter.getBitrateEstimate());
    }
}
