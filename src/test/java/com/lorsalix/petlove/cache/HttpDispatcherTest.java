package com.lorsalix.petlove.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            assertEquals("{\"name\":\"petlove-server stand-in\",\"version\":1,\"dataserver\":\"" + server.host() + "\"}",
                    fetch(client, "/reader/public/res/config.json", null));
            AtomicReference<HttpDispatcher.ErrorCode> error = new AtomicReference<>();
            fetch(client, "/missing", error);
            assertEquals(HttpDispatcher.ErrorCode.FAIL_HTTP_CODE_ERROR, error.get());
        } finally {
            client.stop();
        }
    }

    private static String fetch(HttpDispatcher client, String path,
                                AtomicReference<HttpDispatcher.ErrorCode> error) throws Exception {
        HttpDispatcher.Url url = new HttpDispatcher.Url();
        url.host = "127.0.0.1";
        url.port = (short) server.port();
        url.path = path;
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> body = new AtomicReference<>();
        client.addGet(url, new HttpDispatcher.ResponseCallback() {
            public void onStart() {}
            public void onSuccess(int code, Map<String, String> headers, byte[] data) {
                body.set(new String(data, StandardCharsets.UTF_8));
            }
            public void onFailure(int code, Map<String, String> headers, byte[] data, HttpDispatcher.ErrorCode e) {
                if (error != null) error.set(e);
            }
            public void onFinish(boolean cancelled) { done.countDown(); }
        }, HttpDispatcher.Priority.NORMAL);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return body.get();
    }
}
