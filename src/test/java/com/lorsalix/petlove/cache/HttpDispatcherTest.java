package com.lorsalix.petlove.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpDispatcherTest {
    @Test
    public void getFetchesBodyAndReportsHttpErrors() throws Exception {
        HttpServer server = createServer();
        server.createContext("/ok", ex -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        HttpDispatcher client = new HttpDispatcher();
        client.start(new HttpDispatcher.RequestConfig());
        try {
            assertEquals("hello", fetch(client, server, "/ok", null));
            AtomicReference<HttpDispatcher.ErrorCode> error = new AtomicReference<>();
            fetch(client, server, "/missing", error);
            assertEquals(HttpDispatcher.ErrorCode.FAIL_HTTP_CODE_ERROR, error.get());
        } finally {
            client.stop();
            server.stop(0);
        }
    }

    // Url.port is a short: the server takes the first free port below 32768.
    private static HttpServer createServer() throws Exception {
        for (int port = 21000; ; port++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException busy) {
                // try the next one
            }
        }
    }

    private static String fetch(HttpDispatcher client, HttpServer server, String path,
                                AtomicReference<HttpDispatcher.ErrorCode> error) throws Exception {
        HttpDispatcher.Url url = new HttpDispatcher.Url();
        url.host = "127.0.0.1";
        url.port = (short) server.getAddress().getPort();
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
