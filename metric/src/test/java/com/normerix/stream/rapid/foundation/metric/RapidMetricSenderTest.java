/*
 * Checks RapidMetricSender with periodic rounds off (interval 0), so only flush posts, with
 * batches of 2 and a queue of 5. The sixth send is dropped. With no URL, nothing is posted. When
 * both servers refuse, the first batch is tried at /a, then /b, then requeued. Once the servers
 * accept, all five records go to /a in batches of 2, 2 and 1.
 */
package com.normerix.stream.rapid.foundation.metric;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RapidMetricSenderTest {
    @Test
    public void holdsUntilAServerTakesThenPostsInBatchesAndDropsWhenFull() throws Exception {
        List<String> posts = new ArrayList<>();
        // An array, so the callback lambda can read a value that the test changes later.
        boolean[] up = {false};
        RapidMetricSenderConfig config = new RapidMetricSenderConfig();
        config.setPostBatchInterval(0);
        config.setPostBatchSize(2);
        config.setBufferQueueSize(5);
        RapidMetricSender sender = new RapidMetricSender(config, (url, headers, body) -> {
            posts.add(url.getPath() + body);
            return up[0];
        });
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 5, sender.send(new JSONObject().put("n", i)));
        }
        sender.flush();
        assertEquals(0, posts.size());

        config.setServerUrl(new String[]{"http://127.0.0.1:1/a", "http://127.0.0.1:1/b"});
        sender.flush();
        assertEquals(Arrays.asList("/a[{\"n\":0},{\"n\":1}]", "/b[{\"n\":0},{\"n\":1}]"), posts);

        posts.clear();
        up[0] = true;
        sender.flush();
        assertEquals(Arrays.asList("/a[{\"n\":0},{\"n\":1}]", "/a[{\"n\":2},{\"n\":3}]", "/a[{\"n\":4}]"), posts);
        sender.flush(); // nothing left to post
        assertEquals(3, posts.size());
    }
}
