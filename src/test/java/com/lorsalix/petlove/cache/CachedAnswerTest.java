/*
 * Fetches a config address through the app's CachedHttpDispatcher, first from the server and then
 * in LOCAL mode, and checks that the local answer carries the request's stored headers and the
 * same body. Each fetch blocks the test thread on a latch that onBatchFinished releases, while
 * onItemResult copies the result into an Answer. It also checks that an address never fetched
 * misses, and that an answer the listener rejects with false is not served again.
 */
package com.lorsalix.petlove.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppTest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The disk cache that clean cache empties: an answer's stored headers and body come back from it (PacketBuffer). */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses: one server stand-in per sandbox
public class CachedAnswerTest extends AppTest {

    /**
     * Holds what onItemResult last reported; it is written on the dispatcher's callback and read
     * only after the latch, whose await makes those writes visible to the test thread.
     */
    private static class Answer {
        HttpDispatcher.ErrorCode code;
        Map<String, String> headers;
        byte[] body;
        boolean fromCache;
    }

    /**
     * The plain form stores nothing under a summary and always accepts the answer.
     */
    private static Answer fetch(CachedHttpDispatcher http, String url, CachedHttpDispatcher.DispatchMode mode) throws Exception {
        return fetch(http, url, mode, null, true);
    }

    /** Fetches url, its answer stored under summary (when not null); accept is what the caller says of the answer. */
    private static Answer fetch(CachedHttpDispatcher http, String url, CachedHttpDispatcher.DispatchMode mode,
                                String summary, boolean accept) throws Exception {
        CachedHttpDispatcher.CacheRequest request = new CachedHttpDispatcher.CacheRequest(url);
        // Stored headers go into the cache with the request; a non-ASCII value and an empty value
        // check that both come back unchanged on a LOCAL read.
        request.putStoredHeader("X-Note", "宠物 ok");
        request.putStoredHeader("X-Empty", "");
        Answer answer = new Answer();
        CountDownLatch done = new CountDownLatch(1);
        http.getSingle(request, summary, summary != null, new CachedHttpDispatcher.DispatchListener() {
            @Override
            public boolean onItemResult(CachedHttpDispatcher.CacheRequest[] requests, int itemIdx, HttpDispatcher.ErrorCode code,
                                        Map<String, String> headers, byte[] body, boolean onlyFromCache) {
                answer.code = code;
                answer.headers = headers;
                answer.body = body;
                answer.fromCache = onlyFromCache;
                // The returned boolean is the caller's verdict on the answer; the last block of
                // the test shows that false makes a stored answer unavailable afterwards.
                return accept;
            }

            @Override
            public void onBatchFinished(CachedHttpDispatcher.CacheRequest[] requests) {
                done.countDown();
            }
        }, true, false, 3600, HttpDispatcher.Priority.NORMAL, mode);
        // The twenty-second bound makes a batch that never finishes fail this assertion instead of
        // hanging the test.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return answer;
    }

    @Test
    public void aCachedAnswerComesBackWithItsStoredHeadersAndBody() throws Exception {
        AppMain.getInstance().openPreferences();
        AppMain.getInstance().initialize(); // as EntranceAct does
        CachedHttpDispatcher http = AppMain.getInstance().getNetworkManager();
        String url = server.host() + "/reader/public/res/config.json";
        // This SERVER fetch stores the answer that the LOCAL fetch below reads back; fromCache
        // comes from onlyFromCache.
        Answer fetched = fetch(http, url, CachedHttpDispatcher.DispatchMode.SERVER);
        assertEquals(HttpDispatcher.ErrorCode.SUCCESS, fetched.code);
        assertNotNull(fetched.body);

        Answer cached = fetch(http, url, CachedHttpDispatcher.DispatchMode.LOCAL);
        assertEquals(HttpDispatcher.ErrorCode.SUCCESS, cached.code);
        assertTrue(cached.fromCache);
        assertEquals("宠物 ok", cached.headers.get("X-Note"));
        assertEquals("", cached.headers.get("X-Empty"));
        // assertArrayEquals compares byte by byte, so a cached body that differs in length or in
        // any byte fails here.
        assertArrayEquals(fetched.body, cached.body);

        // An address never fetched is a miss.
        assertEquals(HttpDispatcher.ErrorCode.FAIL_EXCEPTION,
                fetch(http, server.host() + "/never/fetched", CachedHttpDispatcher.DispatchMode.LOCAL).code);

        // An answer stored under a summary and then turned down by its caller stays removed.
        assertEquals(HttpDispatcher.ErrorCode.SUCCESS, fetch(http, url, CachedHttpDispatcher.DispatchMode.SERVER, "v1", true).code);
        // The answer stored under "v1" is still found by this LOCAL read, but returning false for
        // it removes that entry, so the next LOCAL read under "v1" misses with FAIL_EXCEPTION.
        assertTrue(fetch(http, url, CachedHttpDispatcher.DispatchMode.LOCAL, "v1", false).fromCache);
        assertEquals(HttpDispatcher.ErrorCode.FAIL_EXCEPTION, fetch(http, url, CachedHttpDispatcher.DispatchMode.LOCAL, "v1", true).code);
    }
}
