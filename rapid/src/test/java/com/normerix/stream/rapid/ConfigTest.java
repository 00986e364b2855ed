/*
 * Exercises SDK init and config handling against the test server and config file that SdkTestBase
 * provides. Init results arrive as "ok:feedback" strings through the init callback, and the tests
 * then check what reached the server and which static fields init or a refresh set. Later tests
 * move the shadow clock to trigger the periodic config refresh, switch the HTTP client type or
 * endpoints, and call the ConfigParser helpers directly. Static SDK state carries over between
 * tests, so any test that changes it puts it back in a finally block.
 */
package com.normerix.stream.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normerix.stream.rapid.config.AddressCache;
import com.normerix.stream.rapid.config.CommonConfig;
import com.normerix.stream.rapid.config.ConfigException;
import com.normerix.stream.rapid.metrics.PlayerConfig;
import com.normerix.stream.rapid.prt.ProtocolUtil;
import com.normerix.stream.rapid.request.HttpClientHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class ConfigTest extends SdkTestBase {

    @Test
    public void initWithAppExtraAndDeviceInfoSendsThemToTheServer() throws Exception {
        Map<String, Object> info = new HashMap<>();
        info.put("brand", "BrandX");
        info.put("model", "ModelY");
        info.put("deviceType", "box");
        info.put("userType", "vip");
        // Device info is set before init so that the brand and model go out in the init request.
        RapidAgentSDK.setDeviceInfo(info);
        CompletableFuture<String> result = new CompletableFuture<>();
        RapidAgentSDK.init(app, RapidAgentSDK.DEVICE_PLATFORM_BOX, "TestApp", VNO_ID, "tag-1", SECRET_KEY,
                VNO_TOKEN, USER_TOKEN, UID, server.getUrl(), (ok, feedback) -> result.complete(ok + ":" + feedback));
        // Success feedback is the literal "success"; the 20-second bound keeps a hung init from
        // stalling the run.
        assertEquals("true:success", result.get(20, TimeUnit.SECONDS));

        List<JSONObject> payloads = server.payloads();
        // Payloads pile up across every init in the run, so the last one belongs to this init.
        JSONObject payload = payloads.get(payloads.size() - 1);
        assertEquals(VNO_ID, payload.getString("vnoId"));
        assertEquals(UID, payload.getString("uid"));
        assertEquals("tag-1", payload.getString("tag"));
        assertEquals("TestApp", payload.getString("appName"));
        assertEquals("BrandX", payload.getString("brand"));
        assertEquals("ModelY", payload.getString("model"));
        // Only the part of the version name before the first underscore is sent; a name "a_b"
        // would be sent as "a".
        assertEquals(RapidAgentSDK.sdkVersionName().split("_")[0], payload.getString("sdkVersion"));
        assertEquals("box", AppInfo.deviceTypeName);
        assertEquals("vip", AppInfo.userType);
        // The engine key comes from the config that init fetched, not from the SECRET_KEY
        // argument.
        assertEquals("engine-secret-1", ProtocolUtil.secretKey);
        // Starting a stream succeeds only when init left the SDK enabled; stopping it at once
        // frees the channel for later tests.
        RapidAgentSDK.stopStream(RapidAgentSDK.startStream(new RapidAgentLiveUri("live-1"), null));
    }

    @Test
    public void failedInitKeepsTheSdkDisabled() throws Exception {
        initOk();
        // A successful init followed by uninit must disable the SDK again, so the refusal check
        // below starts from a known state.
        RapidAgentSDK.uninit();
        assertStartStreamRefused();

        // The server's error code and message are carried into the feedback after the exception's
        // simple name.
        assertEquals("false:ConfigException,config parse error, code : 403, msg : signature mismatch",
                init("wrong-secret", VNO_TOKEN, USER_TOKEN, server.getUrl()));
        assertStartStreamRefused();
        assertEquals("false:ConfigException,config parse error, code : 401, msg : unknown vno token",
                init(SECRET_KEY, "wrong-token", USER_TOKEN, server.getUrl()));
        // Nothing listens on loopback port 1, so the connection fails with an IOException and the
        // exact text varies; only the prefix is checked.
        String unreachable = init(SECRET_KEY, VNO_TOKEN, USER_TOKEN, "http://127.0.0.1:1");
        assertTrue(unreachable, unreachable.startsWith("false:IOException,"));
        assertStartStreamRefused();
    }

    @Test
    public void initRetriedFromAFailedOnInitEndsEnabled() throws Exception {
        CompletableFuture<String> retry = new CompletableFuture<>();
        CompletableFuture<Thread> failedThread = new CompletableFuture<>();
        // The wrong secret makes this first init fail, and its callback runs a second, correct
        // init before the failed one returns.
        RapidAgentSDK.init(app, RapidAgentSDK.DEVICE_PLATFORM_PHONE, "TestApp", VNO_ID, "wrong-secret", VNO_TOKEN,
                USER_TOKEN, UID, server.getUrl(), (ok, feedback) -> {
                    failedThread.complete(Thread.currentThread());
                    // init waits for the retry's answer, so the failed init goes on after it
                    try {
                        retry.complete(init(SECRET_KEY, VNO_TOKEN, USER_TOKEN, server.getUrl()));
                    } catch (Exception e) {
                        retry.completeExceptionally(e);
                    }
                });
        assertEquals("true:success", retry.get(20, TimeUnit.SECONDS));
        // Joining the failed init's thread, for up to 15 s, lets it finish its remaining steps, so
        // the check below shows those steps did not disable what the retry enabled.
        failedThread.get().join(15000);
        assertTrue(ConfigParser.sdkEnabled);
        RapidAgentSDK.stopStream(RapidAgentSDK.startStream(new RapidAgentLiveUri("live-1"), null));
    }

    /**
     * Passes only if startStream throws an IOException with exactly this message; a stream that
     * starts fails the test.
     */
    private static void assertStartStreamRefused() {
        try {
            RapidAgentSDK.startStream(new RapidAgentLiveUri("live-1"), null);
            fail("stream started without init");
        } catch (IOException e) {
            assertEquals("must init sdk first", e.getMessage());
        }
    }

    @Test
    public void refreshBringsChangesAndAUserTokenRecovers() throws Exception {
        initOk();
        CompletableFuture<String> updateError = new CompletableFuture<>();
        RapidAgentSDK.setOnUpdateListener((code, msg) -> updateError.complete(code + ":" + msg));

        String text = Files.readString(configFile.toPath());
        // Changes three served values, the player type from 1 to 3, a server address port from
        // 7301 to 7399 and SERI from 108 to 60, so that each can be seen to change after a
        // refresh.
        Files.writeString(configFile.toPath(), text.replace("\"default_player_type\": 1", "\"default_player_type\": 3")
                .replace("127.0.0.1:7301", "127.0.0.1:7399").replace("\"SERI\": 108", "\"SERI\": 60"));
        // Moving the shadow clock 601 s makes the periodic refresh due, and the refresh fetches
        // the edited file.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        waitFor(() -> PlayerConfig.getDefaultPlayerType() == 3);
        // The moved address must resolve to the same name as before the edit.
        waitFor(() -> "tracker-live-1".equals(ProtocolUtil.resolveName("127.0.0.1:7399")));
        // SERI is stored as a Long, because flattened JSON integers become longs.
        assertEquals(60L, CommonConfig.values.get("SERI"));

        server.revokeUserToken(USER_TOKEN);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        // Once the user token is revoked, the next refresh fails and the update listener gets
        // "code:msg".
        assertEquals("400:user token expired", updateError.get(15, TimeUnit.SECONDS));

        // The payload count is taken before the new token is accepted, so the wait below sees only
        // a request sent after updateUserToken.
        int accepted = server.payloads().size();
        server.acceptUserToken("user-token-2");
        RapidAgentSDK.updateUserToken("user-token-2");
        waitFor(() -> server.payloads().size() > accepted);
    }

    @Test
    public void okHttpClientTypeSendsThroughOkHttp() throws Exception {
        RapidAgentSDK.setHttpClientType(RapidAgentSDK.HTTP_CLIENT_TYPE_OKHTTP);
        try {
            initOk();
            List<String> agents = server.userAgents();
            // OkHttp's default user agent begins with "okhttp"; this is how the test sees which
            // client sent the last request.
            assertTrue(agents.get(agents.size() - 1), agents.get(agents.size() - 1).startsWith("okhttp"));
        } finally {
            // The default client type is restored even if the assertion fails, so later inits use
            // the default client.
            RapidAgentSDK.setHttpClientType(RapidAgentSDK.HTTP_CLIENT_TYPE_DEFAULT);
        }
        initOk();
        List<String> agents = server.userAgents();
        assertFalse(agents.get(agents.size() - 1).startsWith("okhttp"));
    }

    @Test
    public void postSignedFallsBackWhenThePrimaryEndpointFails() throws Exception {
        initOk();
        // The primary endpoint is unreachable and the fallback is the live test server, so a
        // successful fetch proves the fallback was used.
        HttpClientHolder.client.primaryEndpoint = "http://127.0.0.1:1";
        HttpClientHolder.client.fallbackEndpoint = server.getUrl();
        try {
            // The "result" field is itself a JSON string, so it is parsed a second time.
            JSONObject result = new JSONObject(new JSONObject(ConfigParser.fetchConfig()).getString("result"));
            assertEquals(VNO_ID, result.getString("vnoId"));
            HttpClientHolder.client.fallbackEndpoint = null;
            try {
                ConfigParser.fetchConfig();
                fail("no error without a fallback");
            } catch (IOException expected) {
                // the primary's error, rethrown with no fallback
            }
        } finally {
            // Both endpoints are cleared even on failure, so later tests send to their normal
            // address.
            HttpClientHolder.client.primaryEndpoint = null;
            HttpClientHolder.client.fallbackEndpoint = null;
        }
    }

    @Test
    public void parseConfigBranches() throws Exception {
        try {
            // A non-zero code raises a ConfigException that carries the server's code and message.
            ConfigParser.parseConfig("{\"code\":400,\"msg\":\"expired\"}", true);
            fail();
        } catch (ConfigException e) {
            assertEquals(400, e.errorCode);
            assertEquals("expired", e.errorMessage);
        }
        // With the flag true, code 0 and a missing or null result return false instead of
        // throwing.
        assertFalse(ConfigParser.parseConfig("{\"code\":0,\"msg\":\"success\"}", true));
        assertFalse(ConfigParser.parseConfig("{\"code\":0,\"msg\":\"success\",\"result\":null}", true));
        try {
            // With the flag false, an empty-string result is parsed as JSON and throws.
            ConfigParser.parseConfig("{\"code\":0,\"msg\":\"success\",\"result\":\"\"}", false);
            fail();
        } catch (JSONException expected) {
            // a first config must have a result
        }
        // The result is a JSON string inside JSON, so its quotes are escaped twice: once for the
        // outer JSON and once for Java.
        String config = "{\"code\":0,\"msg\":\"ok\",\"result\":\"{\\\"checksum\\\":\\\"c-9\\\",\\\"vnoId\\\":\\\"v-9\\\"}\"}";
        assertTrue(ConfigParser.parseConfig(config, false));
        assertEquals("v-9", ConfigParser.vnoId);
        // The same checksum again returns false, so an unchanged config is not applied twice.
        assertFalse("same checksum", ConfigParser.parseConfig(config, true));
        // a config that fails to parse leaves the checksum, so it is taken again when it comes back
        String noVnoId = "{\"code\":0,\"msg\":\"ok\",\"result\":\"{\\\"checksum\\\":\\\"c-10\\\"}\"}";
        for (int i = 0; i < 2; i++) {
            assertThrows(JSONException.class, () -> ConfigParser.parseConfig(noVnoId, true));
        }
        // Both failed parses left the checksum at c-9.
        assertEquals("c-9", ConfigParser.checksum);
    }

    @Test
    public void addressCacheAndFlashConfigRules() throws Exception {
        // The two defaultPrt entries share "a:1", and the later one wins. The tracker value is not
        // an array, so it is kept only as the joined text. The second argument adds "t:1".
        AddressCache cache = ConfigParser.buildAddressCache(
                "{\"defaultPrt\":[{\"serverAddr\":\"a:1\",\"serverId\":\"p1\"},{\"serverAddr\":\"a:1\",\"serverId\":\"p2\"}],"
                        + "\"tracker\":\"not-an-array\"}", "[{\"serverAddr\":\"t:1\",\"serverId\":\"s1\"}]");
        assertEquals("p2", cache.lookup("a:1"));
        assertEquals("a:1", cache.joinedDefaultPrts);
        assertEquals("not-an-array", cache.joinedTrackers);
        assertTrue(cache.trackers.isEmpty());
        assertEquals("s1", cache.lookup("t:1"));
        // An empty object with an empty server list gives an empty joined id string.
        assertEquals("", ConfigParser.buildAddressCache("{}", "").joinedServerIds);

        // With 16 GB of storage the h=32 entry supplies the values (20 and 2); with 128 GB, above
        // every h, the h=64 entry does (30).
        String flash = "{\"n\":5,\"b\":true,\"flashCfg\":[{\"h\":8,\"mfp\":10,\"mff\":1},"
                + "{\"h\":32,\"mfp\":20,\"mff\":2},{\"h\":64,\"mfp\":30,\"mff\":3}]}";
        AppInfo.storageGb = 16;
        Map<String, Object> flat = ConfigParser.toFlatMap(new JSONObject(flash));
        // Integer values come out as Long and boolean values are left out of the flat map.
        assertEquals(5L, flat.get("n"));
        assertFalse(flat.containsKey("b"));
        // The chosen flashCfg entry is stored under new keys: mfp as maxFlashPer and mff as
        // minFreeFlash, both as Integer.
        assertEquals(20, flat.get("maxFlashPer"));
        assertEquals(2, flat.get("minFreeFlash"));
        AppInfo.storageGb = 128;
        assertEquals(30, ConfigParser.toFlatMap(new JSONObject(flash)).get("maxFlashPer"));
    }
}
