/*
 * Checks init's argument validation and a plain successful init against the test server. Each
 * empty argument must yield its own message.
 */
package com.normerix.stream.rapid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InitTest extends SdkTestBase {
    @Test
    public void emptyArgumentReportsItsMessage() throws Exception {
        String[] messages = {"app name is invalid", "vno id is invalid", "secret key is invalid",
                "vno token is invalid", "user token is invalid", "uid is invalid", "server url is invalid"};
        // One argument at a time is emptied while the other six stay valid.
        for (int empty = 0; empty < messages.length; empty++) {
            String[] args = {"TestApp", VNO_ID, SECRET_KEY, VNO_TOKEN, USER_TOKEN, UID, server.getUrl()};
            args[empty] = "";
            String[] result = new String[1];
            // result[0] is read right after init returns, so an invalid argument must be reported
            // through the callback before init returns.
            RapidAgentSDK.init(app, RapidAgentSDK.DEVICE_PLATFORM_PHONE, args[0], args[1], args[2], args[3],
                    args[4], args[5], args[6], (success, feedback) -> result[0] = success + ":" + feedback);
            assertEquals("false:" + messages[empty], result[0]);
        }
    }

    @Test
    public void initSucceedsAgainstTheConfigServer() throws Exception {
        initOk();
    }
}
