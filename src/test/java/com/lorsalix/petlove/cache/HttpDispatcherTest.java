/*
 * Exercises HttpDispatcher on its own: a GET returns the config JSON body, a missing path ends in
 * FAIL_HTTP_CODE_ERROR, an 8 MiB POST gets the server's public key back, and Url.parseUrl keeps a
 * port above 32767. The fetch helper builds a Url, queues it with addGet or addPost, and blocks on
 * a latch that onFinish releases, while onSuccess and onFailure only record results. Each test
 * starts its own client and stops it in finally.
 */
package com.lorsalix.petlove.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lorsalix.petlove.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@Config(application = android.app.Application.class)   // the HTTP layer alone, against the server stand-in
public class HttpDispatcherTest extends AppTest {
    @Test
    public void getFetchesBodyAndReportsHttpErrors() throws Exception {
        HttpDispatcher client = new HttpDispatcher();
        client.start(new HttpDispatcher.RequestConfig());
        try {
            // The expected body embeds server.host(), so the config points its data server at the
            // same address the test talks to.
            assertEquals("{\"name\":\"petlove-server stand-in\",\"version\":1,\"dataserver\":\"" + server.host() + "\"}",
                    fetch(client, "/reader/public/res/config.json", null, null));
            AtomicReference<HttpDispatcher.ErrorCode> error = new AtomicReference<>();
            // On failure the body stays null; only the code that onFailure reports is checked.
            fetch(client, "/missing", null, error);
            assertEquals(HttpDispatcher.ErrorCode.FAIL_HTTP_CODE_ERROR, error.get());
        } finally {
            client.stop();
        }
    }

    @Test
    public void aLargePostIsSentWhole() throws Exception {
        HttpDispatcher client = new HttpDispatcher();
        HttpDispatcher.RequestConfig config = new HttpDispatcher.RequestConfig();
        // The five-second timeout bounds the whole large exchange, which still has to complete
        // within it.
        config.timeoutMillis = 5000;
        client.start(config);
        try {
            // 8 << 20 is 8,388,608 'a' characters, one UTF-8 byte each, plus 11 bytes of JSON
            // around them, for 8,388,619 bytes.
            byte[] post = ("{\"note\":\"" + "a".repeat(8 << 20) + "\"}").getBytes(StandardCharsets.UTF_8);
            // The test counts the post as sent whole when the server's key comes back in the
            // answer's data field.
            assertEquals(server.publicKey(), JSON.parseObject(fetch(client, "/api/getServerPublicKey", post, null)).getString("data"));
        } finally {
            client.stop();
        }
    }

    @Test
    public void aPortAbove32767IsKept() {
        HttpDispatcher.Url url = new HttpDispatcher.Url();
        assertTrue(url.parseUrl("http://127.0.0.1:40000/reader/public/res/config.json"));
        // 40000 does not fit in a signed 16-bit short, whose maximum is 32767; parseUrl must keep
        // the full value.
        assertEquals(40000, url.port);
    }

    private static String fetch(HttpDispatcher client, String path, byte[] post,
                                AtomicReference<HttpDispatcher.ErrorCode> error) throws Exception {
        HttpDispatcher.Url url = new HttpDispatcher.Url();
        url.host = "127.0.0.1";
        url.port = (short) server.port();
        url.path = path;
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> body = new AtomicReference<>();
        HttpDispatcher.ResponseCallback callback = new HttpDispatcher.ResponseCallback() {
            public void onStart() {}
            public void onSuccess(int code, Map<String, String> headers, byte[] data) {
                body.set(new String(data, StandardCharsets.UTF_8));
            }
            public void onFailure(int code, Map<String, String> headers, byte[] data, HttpDispatcher.ErrorCode e) {
                if (error != null) error.set(e);
            }
            // The latch counts down in onFinish and not in onSuccess or onFailure, so the wait
            // ends however the request finishes, cancel included.
            public void onFinish(boolean cancelled) { done.countDown(); }
        };
        if (post == null) client.addGet(url, callback, HttpDispatcher.Priority.NORMAL);
        else client.addPost(url, callback, HttpDispatcher.Priority.NORMAL, post);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // This is null when onSuccess never ran.
        return body.get();
    }
}
