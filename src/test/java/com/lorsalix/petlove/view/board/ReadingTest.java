/*
 * Exercises MainAct's reading pages by checking what they show against direct calls to the test
 * server. The pages covered are the headline banner, the wiki filter, the forum board with its
 * pinned block and sub-boards, the dynamic page and the card layouts. Paging and relative times
 * are also checked. Posts a test creates are deleted, and the wiki filter preference is reset, in
 * finally blocks. The static helpers at the end are shared with other tests. row scrolls an entry
 * into view before returning its child view, and later waits out the wall-clock click throttle.
 */
package com.lorsalix.petlove.view.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.view.MainAct;
import com.lorsalix.petlove.view.detail.DetailForumAct;
import com.lorsalix.petlove.view.detail.DetailNewsAct;
import com.lorsalix.petlove.view.editor.EditorRichBoardAct;
import com.lorsalix.petlove.view.editor.EditorRichTextAct;
import com.lorsalix.petlove.view.editor.EditorWikiFilterAct;
import com.lorsalix.petlove.widget.RefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The reading pages of MainAct (headline, news, wiki, forums, dynamic) and their cards, against the stand-in. */
public class ReadingTest extends AppTest {

    @Test
    public void headlineBannerAdvancesMarksItsDotAndOpensThePostByFormat() {
        MainAct main = startApp();
        ListView list = page(main, 0);
        // The first headline entry is a PostList2 block whose items drive the banner, its title
        // and its dots.
        PostApi.PostList2 block = (PostApi.PostList2) item(list, 0);
        ViewPager pager = find(row(list, 0), ViewPager.class);
        ViewGroup banner = (ViewGroup) pager.getParent();
        TextView title = banner.findViewById(R.id.tv1);
        ViewGroup dots = banner.findViewById(R.id.indicator);
        assertEquals(block.items.size(), dots.getChildCount());
        assertEquals(block.items.get(0).name, title.getText().toString());

        idleFor(4000);   // one auto-advance step
        assertEquals(1, pager.getCurrentItem());
        assertEquals(block.items.get(1).name, title.getText().toString());
        // Only the dot of current item 1 is white (0xFFFFFFFF); every other dot is 0xFF888888.
        for (int i = 0; i < dots.getChildCount(); i++)
            assertEquals(i == 1 ? 0xFFFFFFFF : 0xFF888888,
                    ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor());

        for (int page = 0; page < block.items.size(); page++) {
            pager.setCurrentItem(page, false);
            idleFor(50);
            for (int c = 0; c < pager.getChildCount(); c++)     // the picture the pager shows
                if (pager.getChildAt(c).getLeft() == pager.getScrollX()) pager.getChildAt(c).performClick();
            PostApi.BoardItem shown = block.items.get(page);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Format 0x10001 opens DetailNewsAct with type "news", 0x20001 opens it with "wiki",
            // and any other format opens DetailForumAct.
            if (shown.format == 0x10001 || shown.format == 0x20001) {
                assertEquals(DetailNewsAct.class.getName(), intent.getComponent().getClassName());
                assertEquals(shown.format == 0x10001 ? "news" : "wiki", intent.getStringExtra("type"));
                assertEquals(shown.id, ((PostApi.BoardItem) AppUtils.removeExtra(DetailNewsAct.POST_DATA_EXTRA)).id);
            } else {
                assertEquals(DetailForumAct.class.getName(), intent.getComponent().getClassName());
                assertEquals(shown.id, ((PostApi.BoardItem) AppUtils.removeExtra(DetailForumAct.EXTRA_POST_DATA)).id);
            }
        }
    }

    @Test
    public void wikiFilterChipsCountAndCommitNarrowTheWikiList() {
        MainAct main = startApp();
        ListView list = page(main, 2);
        // The expected counts come from fetchPostCount with the same filter strings the chips
        // stand for.
        int all = rows(list), cats = wikiCount("[[301]]"), dogs = wikiCount("[[302]]");   // tags Cat, Dog
        main.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The filter screen is built from the intent the FAB started, because Robolectric does not
        // start the next activity by itself.
        EditorWikiFilterAct filter = Robolectric.buildActivity(EditorWikiFilterAct.class, intent).setup().get();
        TextView count = filter.findViewById(R.id.post_number);
        ListView sections = filter.findViewById(R.id.list_view);
        // With nothing clicked, the count equals all rows of the wiki list.
        assertEquals(all + " articles match", countAfter(count, null));
        waitFor("filter sections", () -> rows(sections) == 2);
        assertEquals("Species", text(row(sections, 0), R.id.tv1));
        assertEquals("Cat", chip(sections, 0).getText().toString());

        assertEquals(cats + " articles match", countAfter(count, chip(sections, 0)));
        assertEquals(dogs + " articles match", countAfter(count, chip(sections, 1)));     // Dog alone: single choice
        // btn1 clears the chips, so the count returns to all.
        assertEquals(all + " articles match", countAfter(count, filter.findViewById(R.id.btn1)));   // reset
        assertEquals(cats + " articles match", countAfter(count, chip(sections, 0)));

        try {
            // btn2 commits and finishes. The RESULT_OK is handed back to MainAct by hand, after
            // which the wiki list narrows to the cat articles.
            filter.findViewById(R.id.btn2).performClick();
            assertTrue(filter.isFinishing());
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
            waitFor("filtered wiki list", () -> rows(list) == cats);
            for (int i = 0; i < cats; i++)
                assertTrue(text(row(list, i), R.id.post_title).toLowerCase().contains("cat"));
        } finally {
            // Resets the stored filter to "{}", so later starts show the whole wiki list.
            PrefsStore.getInstance().setString("Logic.Encyclopedia.Filter", "{}");
        }
    }

    @Test
    public void forumPageHasSubBoardTabsAPinnedBlockThatExpandsAndAFabByBoard() {
        MainAct main = startApp();
        signIn("13800000001", "alice123");
        List<Integer> mine = new ArrayList<>();
        try {
            // Publishes three posts on board 0x100002 and pins each one on the server, so the
            // pinned block has posts to show.
            for (int i = 0; i < 3; i++) {
                mine.add(publish(0x100002, "Pinned notice " + i));
                server.pin(mine.get(i), true);
            }
            ListView list = page(main, 4);
            View root = main.getSupportFragmentManager().getFragments().get(4).getView();
            View stick = row(list, 0);
            ListView pinned = stick.findViewById(R.id.list_view);
            TextView more = stick.findViewById(R.id.btn1);
            // Collapsed, the block shows 3 rows. "Show more" grows it to 4 and flips the label to
            // "Show less", and a second click returns it to 3.
            assertEquals(3, rows(pinned));
            assertEquals("Show more", more.getText().toString());
            more.performClick();
            assertEquals(4, rows(pinned));
            assertEquals("Show less", more.getText().toString());
            more.performClick();
            assertEquals(3, rows(pinned));

            View subBoard = root.findViewById(R.id.subBoard);
            subBoard.performClick();                 // open the picker and close it unused
            // later() separates clicks, since the sub-board view's clicks are throttled.
            later();
            subBoard.performClick();
            later();
            main.findViewById(R.id.fab).performClick();
            assertEquals(EditorRichBoardAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // With no sub-board picked, the FAB opens the board editor for board 0x100001.
            assertEquals(0x100001, ((PostApi.Board) AppUtils.removeExtra(EditorRichBoardAct.EXTRA_DATA)).id);

            subBoard.performClick();
            later();
            // The picker's TabLayout is kept as the sub-board view's tag.
            TabLayout tabs = (TabLayout) subBoard.getTag();
            assertEquals(3, tabs.getTabCount());
            assertEquals("Found", tabs.getTabAt(2).getText().toString());
            tabs.getTabAt(2).select();
            waitFor("Found posts", () -> rows(list) > 0);
            assertEquals("Found", text(root, R.id.subBoardText));
            // Every post entry listed after picking "Found" belongs to that board; other entries
            // are skipped.
            for (int i = 0; i < rows(list); i++)
                if (item(list, i) instanceof PostApi.BoardItem)
                    assertEquals("Found", ((PostApi.BoardItem) item(list, i)).board.name);
            // Opening and closing the picker again keeps "Found". The FAB then opens
            // EditorRichTextAct with a draft for sub-board 0x100003, and the tab count stays 3.
            subBoard.performClick();
            later();
            subBoard.performClick();
            later();
            main.findViewById(R.id.fab).performClick();
            assertEquals(EditorRichTextAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(0x100003, ((RichDataCache.PostDraft) AppUtils.removeExtra(EditorRichTextAct.POST_DATA_KEY)).subBoardId);
            assertEquals(3, tabs.getTabCount());
        } finally {
            for (int id : mine) server.call("deletePost", args("postId", id), AppUtils.getToken());
        }
    }

    @Test
    public void dynamicFabOpensTheEditorWithADynamicPostDraft() {
        MainAct main = startApp();
        signIn("13800000003", "carol123");
        ListView list = page(main, 5);
        // The dynamic list starts with a PostList2 block at entry 0.
        assertTrue(item(list, 0) instanceof PostApi.PostList2);
        main.findViewById(R.id.fab).performClick();
        EditorRichTextAct editor = next(main);
        assertFalse(editor.isFinishing());
        assertEquals("New moment", text(editor.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void cardsFollowFormatAndCoversShowReadPostsAndDropUninterestingOnes() {
        MainAct main = startApp();
        signIn("13800000004", "dave1234");
        // Publishes on 0x80001, and the dynamic list is expected to show the new post at entry 1,
        // right after the block.
        int id = publish(0x80001, "Reading test moment");
        try {
            ListView headline = page(main, 0);
            assertTrue(find(row(headline, 0), ViewPager.class) != null);
            for (int i = 1; i < rows(headline); i++) {
                PostApi.BoardItem post = (PostApi.BoardItem) item(headline, i);
                View card = row(headline, i);
                // On the headline page, any format other than 0x10001 shows a poster photo. Cover
                // views exist for min(3, covers) slots: a post with five covers has all three, and
                // one with a single cover has only post_img1.
                boolean forum = post.format != 0x10001;
                assertEquals(post.name, forum, card.findViewById(R.id.post_photo) != null);
                int[] images = {R.id.post_img1, R.id.post_img2, R.id.post_img3};
                for (int k = 0; k < 3; k++)
                    assertEquals(post.name + " image " + k, k < Math.min(3, post.covers.size()), card.findViewById(images[k]) != null);
            }

            ListView list = page(main, 5);
            assertEquals(id, ((PostApi.BoardItem) item(list, 1)).id);
            View card = row(list, 1);
            assertEquals("Dave", text(card, R.id.post_username));
            assertEquals("Just now", text(card, R.id.post_time));
            // The title uses the theme's normal text colour before the post is read and the light
            // colour after the detail screen returns.
            int normal = ViewUtils.getThemeColor(main, R.attr.cr_text_normal), light = ViewUtils.getThemeColor(main, R.attr.cr_text_light);
            assertEquals(normal, ((TextView) card.findViewById(R.id.post_title)).getCurrentTextColor());
            card.performClick();
            Intent detail = shadowOf(main).getNextStartedActivity();
            assertEquals(DetailForumAct.class.getName(), detail.getComponent().getClassName());
            AppUtils.removeExtra(DetailForumAct.EXTRA_POST_DATA);
            // Coming back from the detail screen with RESULT_CANCELED still marks the post as
            // read.
            shadowOf(main).receiveResult(detail, Activity.RESULT_CANCELED, null);
            assertEquals(light, ((TextView) row(list, 1).findViewById(R.id.post_title)).getCurrentTextColor());

            int before = rows(list);
            // A long click opens the popup. Its unlike button removes the card at once and closes
            // the popup.
            assertTrue(row(list, 1).performLongClick());
            PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(R.id.unlike).performClick();
            assertEquals(before - 1, rows(list));
            assertFalse(popup.isShowing());
            assertEquals("\u4e0d\u611f\u5174\u8da3", lastToast());
            // With this user's token the server leaves the post out of the list, but an anonymous
            // request still returns it.
            waitFor("server leaves it out", () -> !ids(server.call("fetchPostList", args("typeId", 0x80001, "listType", 11), AppUtils.getToken())).contains(id));
            assertTrue(ids(server.call("fetchPostList", args("typeId", 0x80001, "listType", 11), null)).contains(id));
        } finally {
            server.call("deletePost", args("postId", id), AppUtils.getToken());
        }
    }

    // ---- the rules these rest on

    @Test
    public void loadMoreFollowsOnFromTheLastPostPastThePinnedBlock() {
        MainAct main = startApp();
        signIn("13800000002", "bob12345");
        List<Integer> mine = new ArrayList<>();
        try {
            // Eleven posts give the dynamic list more than one page of 10 after the pinned block.
            for (int i = 0; i < 11; i++) mine.add(publish(0x80001, "Paging moment " + i));
            RefreshListView list = (RefreshListView) page(main, 5);
            assertEquals(11, rows(list));                    // the pinned block and a page of 10
            // Moves to the last row and reports a fling followed by idle, which is expected to
            // load the next page.
            list.setSelection(list.getCount() - 1);
            idleFor(50);
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            List<Integer> all = ids(server.call("fetchPostList", args("typeId", 0x80001, "listType", 11, "count", 100), null));
            int shown = Math.min(all.size(), 20);            // other tests may have added posts
            // Waits for shown + 1 rows (the block plus up to 20 posts) and checks that their order
            // matches the server's list from the top; with 25 posts on the server that means 21
            // rows.
            waitFor("second page", () -> rows(list) == shown + 1);
            for (int i = 0; i < shown; i++)
                assertEquals(all.get(i).intValue(), ((PostApi.BoardItem) item(list, i + 1)).id);
        } finally {
            for (int id : mine) server.call("deletePost", args("postId", id), AppUtils.getToken());
        }
    }

    @Test
    public void relativeTimesCountRealHoursDaysAndAYear() {
        startApp();
        long now = System.currentTimeMillis(), hour = 3600 * 1000L, day = 24 * hour;
        // Hours are counted down to whole hours, so 90 minutes shows "1 hours ago" and 23.5 hours
        // shows 23. 6.5 days gives "6 days ago", 8 days switches to "MM-dd HH:mm", and 400 days to
        // "yyyy-MM-dd".
        assertEquals("1 hours ago", AppUtils.relativeTime(now - 90 * 60 * 1000L));
        assertEquals("23 hours ago", AppUtils.relativeTime(now - 23 * hour - 30 * 60 * 1000L));
        assertEquals("6 days ago", AppUtils.relativeTime(now - 6 * day - 12 * hour));
        assertEquals(new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date(now - 8 * day)), AppUtils.relativeTime(now - 8 * day));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(now - 400 * day)), AppUtils.relativeTime(now - 400 * day));
    }

    // ---- helpers

    /** Shows a page of MainAct as a user would reach it (bottom navigation, then its tab) and waits for its list. */
    public static ListView page(MainAct main, int page) {
        // Pages 3 and up belong to the community group, reached through bottom navigation; that
        // group's tabs count from 0, so page 4 is its tab 1.
        if (page >= 3) main.findViewById(R.id.nav_community).performClick();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(page >= 3 ? page - 3 : page).select();
        Fragment fragment = main.getSupportFragmentManager().getFragments().get(page);
        waitFor("list of page " + page, () -> {
            // The fragment's view can still be null before the fragment is created, so the check
            // treats that as not loaded.
            ListView list = fragment.getView() == null ? null : find(fragment.getView(), ListView.class);
            return list != null && rows(list) > 0;
        });
        idleFor(50);
        return find(fragment.getView(), ListView.class);
    }

    public static Object item(ListView list, int position) {
        // Positions count from the first entry after the header views.
        return list.getAdapter().getItem(position + list.getHeaderViewsCount());
    }

    /** The row view of a list entry, scrolled into view and laid out. */
    public static View row(ListView list, int position) {
        int p = position + list.getHeaderViewsCount();
        // setSelection brings the entry on screen and laidOut lays the list out, so its child
        // exists. The child index is the adapter position minus the first visible one.
        list.setSelection(p);
        laidOut(list);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static TextView chip(ListView sections, int index) {
        // Chips are the children of the flow layout in the first section's row, so index 1 is that
        // section's second chip.
        return (TextView) ((ViewGroup) row(sections, 0).findViewById(R.id.flowLayout)).getChildAt(index);
    }

    static int wikiCount(String filters) {
        // Counts posts of format 0x20001 that match the filter string, as fetchPostCount reports
        // them.
        return server.call("fetchPostCount", args("typeId", 0x20001, "filters", filters, "formats", 0x20001, "listType", 15), null).getIntValue("data");
    }

    /** Lets the click throttles (AppUtils.ThrottledViewClickListener, on the wall clock) open again. */
    public static void later() {
        // Idles the looper 600 ms, then sleeps 1050 ms of real time, since the throttles run on
        // the wall clock.
        idleFor(600);
        try {
            Thread.sleep(1050);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the view (null: none), lets the 500 ms count delay pass and returns the count text once it is in. */
    static String countAfter(TextView count, View click) {
        if (click != null) {
            later();
            click.performClick();
        }
        // Idles 600 ms so the 500 ms delay has passed, then waits until the text contains "match".
        idleFor(600);
        waitFor("post count", () -> count.getText().toString().contains("match"));
        return count.getText().toString();
    }

    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs alternate key and value, and the LinkedHashMap keeps their order; an odd count
        // fails on the last key with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Publishes a post as the signed-in user; returns its id. */
    public static int publish(int boardId, String title) {
        // Uses the board id as the format too, and wraps the title as the content's only
        // paragraph. A code other than 0 fails the test with the whole answer as its message.
        JSONObject answer = server.call("uploadPictures", args("boardId", boardId, "title", title,
                "content", "<p>" + title + "</p>", "format", boardId), AppUtils.getToken());
        assertEquals(answer.toString(), 0, answer.getIntValue("code"));
        return answer.getJSONObject("data").getIntValue("id");
    }

    public static List<Integer> ids(JSONObject answer) {
        List<Integer> ids = new ArrayList<>();
        // Collects the id of each object in the answer's data array, in order.
        for (Object o : answer.getJSONArray("data")) ids.add(((JSONObject) o).getIntValue("id"));
        return ids;
    }
}
