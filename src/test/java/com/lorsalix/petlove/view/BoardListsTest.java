/*
 * Signs in and publishes nine posts on each of five boards. Then, on each of six MainAct pages, it
 * publishes one more post, pulls to refresh until that post shows, and compares the last ten
 * regular ids with the server's list for that page. It scrolls to the end, drags up to load more,
 * and checks that all regular rows still match the server's order. The PAGES rows describe the
 * pages, pull fakes the touch gesture, and every post made is deleted in finally so later tests
 * see the server's original posts.
 */
package com.lorsalix.petlove.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.AppUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardListsTest extends AppTest {
    /** Per page: the board a new post goes to, and the list the page asks for (typeId, formats, listType). */
    private static final int[][] PAGES = {
            {0x10001, 0, 1900545, 7}, {0x10001, 0x10001, 0x10001, 15}, {0x20001, 0x20001, 131073, 15},
            {0x40001, 0x40001, 0x40001, 11}, {0x100001, 0x100001, 0x100001, 11}, {0x80001, 0x80001, 0x80001, 11}};

    @Test
    public void boardPagesShowServerPostsWithPullToRefreshAndLoadMore() {
        MainAct main = startApp();
        signIn("13800000004", "dave1234");
        String token = AppUtils.getToken();
        List<Integer> added = new ArrayList<>();
        try {
            // Nine extra posts per board give each page more than ten regular posts, so loading
            // more has rows to add.
            for (int board : new int[] {0x10001, 0x20001, 0x40001, 0x100001, 0x80001})
                for (int i = 0; i < 9; i++)
                    added.add(publish(token, board, "More posts " + i));
            for (int page = 0; page < PAGES.length; page++) {
                ListView list = StartTest.list(main, page);
                int post = publish(token, PAGES[page][0], "Fresh post on page " + page);
                added.add(post);
                pull(list, 600);                                    // pull to refresh
                waitFor("refresh of page " + page, () -> StartTest.ids(list).contains(post));
                // Rows before the last ten are taken as pinned; for example, 13 ids shown gives
                // pinned = 3, and rows 3 to 12 are compared.
                int pinned = StartTest.ids(list).size() - 10;
                assertEquals(server(PAGES[page], 10), StartTest.ids(list).subList(pinned, pinned + 10));
                // The row count is taken first, then the list is scrolled to its last item so that
                // an upward drag at the end asks for more.
                int before = rows(list);
                list.setSelection(list.getAdapter().getCount() - 1);
                idleFor(100);
                pull(list, -300);                                   // drag up at the end: load more
                waitFor("more rows on page " + page, () -> rows(list) > before);
                List<Integer> shown = StartTest.ids(list);
                // After loading, every regular row is compared against exactly as many server ids;
                // for example, 23 shown with 3 pinned asks the server for 20.
                assertEquals(server(PAGES[page], shown.size() - pinned), shown.subList(pinned, shown.size()));
            }
        } finally {
            // Deleting in finally removes the posts even when an assertion fails partway.
            for (int post : added)
                server.call("deletePost", map("postId", post), token);
        }
    }

    private static int publish(String token, int board, String title) {
        JSONObject answer = server.call("uploadPictures", map("boardId", board, "title", title, "content", "<p>" + title + " for the list test.</p>"), token);
        assertEquals(answer.toString(), 0, answer.getIntValue("code"));
        return answer.getJSONObject("data").getIntValue("id");
    }

    /** The ids of the regular (not pinned) posts the server holds for the page's list, newest first. */
    private static List<Integer> server(int[] page, int count) {
        // With a null token, the list is fetched as the server gives it without a signed-in user.
        JSONArray data = server.call("fetchPostList", map("typeId", page[1], "formats", page[2], "listType", page[3], "count", count), null).getJSONArray("data");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < data.size(); i++)
            ids.add(data.getJSONObject(i).getIntValue("id"));
        return ids;
    }

    private static Map<String, Object> map(Object... pairs) {
        // Builds a map from alternating key and value arguments; keys must be Strings, and an odd
        // count throws ArrayIndexOutOfBoundsException at the last key.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Drags a finger over the list by dy pixels (down > 0) and lifts it. */
    private static void pull(ListView list, int dy) {
        // Every event shares the down time t; moves are 10 ms apart, and the up at t + 120 comes
        // after the last move at t + 100.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 10; i++) {
            // The finger moves from y 300 in ten equal steps: dy 600 passes 360, 420 and on to
            // 900, while dy -300 passes 270 and on to 0.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 300 + dy * i / 10, 0));
            idleFor(20);                                            // a frame: the header grows
        }
        // The finger lifts where the last move left it, at 300 + dy.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
    }
}
