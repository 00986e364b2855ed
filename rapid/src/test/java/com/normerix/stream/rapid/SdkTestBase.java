/*
 * Gives each Robolectric test the setting of an app that uses the SDK. Before every test it grants
 * RapidWorkThread.requiredPermissions and starts a GatewayServer with the VNO credentials, but
 * only while the static server is null, so later tests in the same class loader reuse it. It then
 * accepts USER_TOKEN and restores the config file from the config.json resource. Subclasses call
 * initOk to init the SDK against that server and waitFor to poll for outcomes the SDK reports on
 * other threads.
 */
package com.normerix.stream.rapid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.GatewayServer;

/**
 * Runs the SDK as an app would: the permissions granted, the config and metric server
 * replacement on 127.0.0.1 serving config.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String VNO_ID = "vno-1";
    static final String SECRET_KEY = "vno-secret-1";
    static final String VNO_TOKEN = "vno-token-1";
    static final String USER_TOKEN = "user-token-1";
    static final String UID = "uid-1";

    static GatewayServer server;
    static File configFile;

    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(RapidWorkThread.requiredPermissions);
        if (server == null) {
            configFile = File.createTempFile("config", ".json");
            // The URL is read back with getUrl in initOk rather than built from a port.
            server = new GatewayServer(0, configFile).addVno(VNO_TOKEN, VNO_ID, SECRET_KEY);
            server.start();
        }
        server.acceptUserToken(USER_TOKEN);
        // An empty extra writes the resource back unchanged, undoing keys an earlier test
        // appended.
        writeConfig("");
    }

    /**
     * config.json with replaced text appended before its last brace (e.g. ",\"x\":1"), or as is.
     */
    static void writeConfig(String extra) throws Exception {
        try (InputStream in = SdkTestBase.class.getResourceAsStream("/config.json")) {
            String text = new String(in.readAllBytes(), "UTF-8").trim();
            // Assumes the trimmed text ends in the closing brace: {"a":1} with extra ,"x":1
            // becomes {"a":1,"x":1}.
            text = text.substring(0, text.length() - 1) + extra + "}";
            Files.writeString(configFile.toPath(), text);
        }
    }

    static String init(String secretKey, String vnoToken, String userToken, String url) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        RapidAgentSDK.init(RuntimeEnvironment.getApplication(), RapidAgentSDK.DEVICE_PLATFORM_PHONE, "TestApp", VNO_ID,
                secretKey, vnoToken, userToken, UID, url,
                (success, feedback) -> result.complete(success + ":" + feedback));
        // The callback's outcome arrives as success:feedback, e.g. true:success; if no callback
        // comes within 20 seconds, get throws TimeoutException.
        return result.get(20, TimeUnit.SECONDS);
    }

    static void initOk() throws Exception {
        String result = init(SECRET_KEY, VNO_TOKEN, USER_TOKEN, server.getUrl());
        assertTrue(result, result.equals("true:success"));
        assertTrue("enabled when init reports success", ConfigParser.sdkEnabled);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that turns true on the last poll
            // still passes; otherwise the test fails with timed out after about 15 seconds of 20
            // ms polls.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
