/*
 * Launches the app from the launcher intent, through the welcome screen to the main screen, and
 * snapshots each of the seven pages once its list has rows. It also holds helpers that other tests
 * import statically. They find a page's fragment, walk the pager to a page's list, list the post
 * ids a list shows, and find a closed loopback port.
 */
package com.lorsalix.petlove.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.board.BoardFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void launcherReachesMainScreenWithLoadedLists() throws Exception {
        Activity welcome = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(welcome instanceof WelcomeAct);
        snapshot(welcome.getWindow().getDecorView(), "screen-welcome");
        // Waits long enough for the welcome screen to start MainAct.
        idleFor(1500);
        MainAct main = next(welcome);
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(7, pager.getAdapter().getCount());
        for (int page = 0; page < 7; page++) {
            list(main, page);
            // Real sleep, then idling, gives pictures loaded off the main thread time to arrive
            // and be posted.
            Thread.sleep(300);                                      // lets the pictures arrive
            idleFor(100);
            snapshot(main.getWindow().getDecorView(), "screen-main-" + page);
        }
    }

    /** The page's fragment, as the pager holds it. */
    static BoardFragment fragment(MainAct main, int page) {
        // The tag follows the pattern "android:switcher:" + pager id + ":" + position, so only
        // pages the pager has already created are found.
        return (BoardFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
    }

    /** Swipes page by page to the page, letting each page load, and returns its list. */
    static ListView list(MainAct main, int page) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Steps one page at a time toward the target, and every page passed on the way must load.
        // For example, from page 0 to page 2 it waits on 0, moves to 1, waits on 1, moves to 2,
        // waits and returns.
        while (true) {
            int shown = pager.getCurrentItem();
            waitFor("list of page " + shown, () -> {
                ListView list = find(fragment(main, shown).getView(), ListView.class);
                return list != null && rows(list) > 0;
            });
            idleFor(100);
            if (shown == page) return find(fragment(main, page).getView(), ListView.class);
            pager.setCurrentItem(shown + (page > shown ? 1 : -1));
        }
    }

    /** The ids of the posts a list shows, pinned blocks included, in order. */
    static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // Covers only entries between header and footer views. A PostList2 entry adds all its
        // items' ids in order; any other entry is cast to BoardItem.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PostApi.PostList2)
                for (PostApi.BoardItem pinned : ((PostApi.PostList2) item).items) ids.add(pinned.id);
            else
                ids.add(((PostApi.BoardItem) item).id);
        }
        return ids;
    }

    /** A loopback port nothing listens on. */
    public static int deadPort() throws Exception {
        // Tries ports from 30000 upward. A successful bind proves the port free, and
        // try-with-resources closes the socket again, so nothing listens on it. A BindException
        // moves on to the next port; any other exception propagates.
        for (int port = 30000; ; port++) {
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (BindException busy) {
                // try the next one
            }
        }
    }
}
