package com.lorsalix.petlove.view.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.EntranceAct;
import com.lorsalix.petlove.view.MainAct;
import com.lorsalix.petlove.view.WelcomeAct;
import com.lorsalix.petlove.widget.ZoomImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    /** Starts the app, turns to the given page (community pages through the bottom bar) and taps the card with that title. */
    private Activity openFromList(int page, String title) {
        MainAct main = startApp();
        // Pages 3 and up sit under the community tab, so the bottom bar is tapped before the pager
        // is moved.
        if (page >= 3) main.findViewById(R.id.nav_community).performClick();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(page);
        // Takes the fragment at the same index as the page, so the fragment order must follow the
        // pager order.
        Fragment fragment = main.getSupportFragmentManager().getFragments().get(page);
        // The list fills asynchronously, so the wait polls until a list view exists and its
        // adapter holds a BoardItem with that exact name.
        waitFor("list of page " + page, () -> {
            ListView l = find(fragment.getView(), ListView.class);
            return l != null && positionOf(l, title) >= 0;
        });
        ListView list = find(fragment.getView(), ListView.class);
        int position = positionOf(list, title);
        // Scrolling to the row first lets row() return the laid-out child instead of a view built
        // apart from the list.
        list.setSelection(position);
        row(list, position).performClick();
        // The tapped card starts the detail activity, which is handed back from the main
        // activity's started intents.
        return next(main);
    }

    /**
     * Linear scan on exact name. Entries that are not BoardItem are skipped, and -1 stands for
     * both a missing adapter and a missing title.
     */
    private static int positionOf(ListView list, String title) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PostApi.BoardItem && title.equals(((PostApi.BoardItem) item).name)) return i;
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The HTML the body's web view was given, once it shows. */
    private static String body(View root) {
        WebView web = root.findViewById(R.id.web_view);
        // Waits for both visibility and loaded data, since the HTML is read from the shadow's last
        // loadData call and would be null before it.
        waitFor("body", () -> web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadData() != null);
        return shadowOf(web).getLastLoadData().data;
    }

    private static JSONObject post(int id) {
        // Returns the data object of getPost, which serves as the expected values the screen
        // should show.
        return server.call("getPost", Collections.singletonMap("postId", id), null).getJSONObject("data");
    }

    private static List<String> imageNames(String html) {
        List<String> names = new ArrayList<>();
        // Captures each double-quoted src of an img tag in document order. For example, <img
        // class="a" src="x.png"> yields x.png. Single-quoted or unquoted sources are not matched.
        Matcher m = Pattern.compile("<img[^>]*src=\"([^\"]+)\"").matcher(html);
        while (m.find()) names.add(m.group(1));
        return names;
    }

    /** A signed-in token for the stand-in's own calls (the password goes RSA-encrypted, as the app sends it). */
    private static String token(String phone, String password) throws Exception {
        // PKCS#1 v1.5 padding with the server's Base64 X.509 public key. The ciphertext is Base64
        // encoded again before signIn returns the session key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(server.publicKey()))));
        String pwd = Base64.getEncoder().encodeToString(rsa.doFinal(password.getBytes("UTF-8")));
        Map<String, Object> args = new HashMap<>();
        args.put("phone", phone);
        args.put("pwd", pwd);
        return server.call("signIn", args, null).getJSONObject("data").getString("key");
    }

    private static int newPost(String token, int boardId, String title, String html) {
        Map<String, Object> args = new HashMap<>();
        args.put("boardId", boardId);
        args.put("title", title);
        args.put("content", html);
        // Creates a post through the uploadPictures call on the given board and returns the new
        // post's id.
        return server.call("uploadPictures", args, token).getJSONObject("data").getIntValue("id");
    }

    private static int reply(String token, int postId, int replyId, String text) {
        Map<String, Object> args = new HashMap<>();
        args.put("postId", postId);
        args.put("replyId", replyId);
        // A replyId of -1 makes a top-level reply. Passing an existing reply id nests the new
        // reply under that reply, which is how the nested replies below are seeded.
        args.put("replyType", 1);
        args.put("content", "<p>" + text + "</p>");
        return server.call("uploadPictureList", args, token).getJSONObject("data").getIntValue("id");
    }

    /** The view of the list's row at adapter position {@code position} (headers counted), as shown. */
    private static View row(ListView list, int position) {
        laidOut(list);
        // Converts the adapter position to a child index. For example, position 5 with first
        // visible position 3 is child 2. Rows off screen are instead built fresh by the adapter
        // with no convertView.
        int child = position - list.getFirstVisiblePosition();
        if (child >= 0 && child < list.getChildCount()) return list.getChildAt(child);
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Launches the app with a deep link, as Android would, and returns DetailEntranceAct. Storage is
     * asked for and granted on the first launch only: later launches find it granted.
     */
    private Activity openLink(String query) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("petlove://detail?" + query));
        // Until storage is granted the launch helper is used. After that, EntranceAct is built and
        // set up directly, and the activity it started is returned.
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return launch(link);
        }
        return next(Robolectric.buildActivity(EntranceAct.class, link).setup().get());
    }

    /** The detail screen a deep link leads to. */
    private Activity route(String query) {
        Activity entrance = openLink(query);
        assertTrue(entrance instanceof DetailEntranceAct);
        // DetailEntranceAct resolves the item asynchronously. The wait ends once it has started
        // some activity other than itself, and that activity is then returned.
        waitFor("route " + query, () -> {
            Intent started = shadowOf(entrance).peekNextStartedActivity();
            return started != null && started.getComponent() != null
                    && !started.getComponent().getClassName().equals(DetailEntranceAct.class.getName());
        });
        return next(entrance);
    }

    /** A fling that comes to rest on the last row, as the list reports it. */
    private static void loadMore(ListView list) {
        // Jumping to the last position and then reporting FLING followed by IDLE imitates a fling
        // that ends at the bottom, which is what makes the lists below ask for their next page.
        // The list itself is cast to the listener, so only lists that implement OnScrollListener
        // can be used here.
        list.setSelection(list.getAdapter().getCount() - 1);
        idleFor(100);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) list;
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static Object call(Object target, String method, String arg) throws Exception {
        // getDeclaredMethod finds private methods of the bridge's own class but not inherited
        // ones, and setAccessible allows invoking them.
        java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    /**
     * The page finishes loading; the web view then runs the script ClickableWebView injects, which
     * records each <img> in order and hands a tap on image {@code index} to the bridge. Returns the
     * recorded sources.
     */
    private List<String> tapBodyImage(Activity news, String index) throws Exception {
        WebView web = news.findViewById(R.id.web_view);
        String html = body(news.getWindow().getDecorView());
        // onPageFinished is called directly so that the client injects its script. That injection
        // shows up as a javascript: URL load on the web view.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        Object bridge = shadowOf(web).getJavascriptInterface("imageListener");
        List<String> sources = imageNames(html);
        // Sources are recorded in document order, so index "1" selects the second img.
        for (String src : sources) call(bridge, "recordImage", src);
        call(bridge, "clickImage", index);
        return sources;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void newsArticleShowsTitleTimeBodyAndOpensItsReplies() {
        Activity news = openFromList(1, "City opens a new dog park");
        assertTrue(news instanceof DetailNewsAct);
        // Expected values come from the server's copy of post 101, which is the article tapped
        // above.
        JSONObject post = post(101);
        assertEquals("News", text(news, R.id.title));
        assertEquals("City opens a new dog park", text(news, R.id.post_title));
        String time = text(news, R.id.post_time);
        // A short time with two-digit groups and no year, unlike the reply list header, which
        // shows a four-digit year and seconds.
        assertTrue(time, time.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        String html = body(news.getWindow().getDecorView());
        assertTrue(html, html.contains("The riverside dog park opens this weekend"));
        List<String> images = imageNames(post.getString("content"));
        assertFalse(images.isEmpty());
        // Each picture name in the stored content must appear in the body rewritten to an absolute
        // URL under the server host's /release/pictures/ path.
        for (String name : images)
            assertTrue(html, html.contains("src=\"http://" + server.host() + "/release/pictures/" + name + "\""));
        assertEquals(post.getString("replyCount"), text(news, R.id.textComment));
        news.findViewById(R.id.itemComment).performClick();
        assertTrue(next(news) instanceof DetailReplyAct);
    }

    @Test
    public void forumPostShowsAuthorBoardBodyAndRepliesWithFloors() throws Exception {
        String bob = token("13800000002", "bob12345"), carol = token("13800000003", "carol123");
        // A fresh post gets ten top-level answers and one nested reply under the first answer,
        // eleven replies in all.
        int id = newPost(bob, 0x40002, "Kitten with white socks", "<p>Looking for a calm home.</p>");
        int firstAnswer = reply(carol, id, -1, "Answer 1");
        for (int i = 2; i <= 10; i++) reply(carol, id, -1, "Answer " + i);
        reply(bob, id, firstAnswer, "Answer 11");
        Activity forum = openFromList(3, "Kitten with white socks");
        assertTrue(forum instanceof DetailForumAct);
        assertEquals(forum.getString(R.string.board_title_adopt), text(forum, R.id.title));
        ListView list = forum.findViewById(R.id.list_view);
        // Two leading rows plus ten replies: the first page holds ten of the eleven replies.
        waitFor("replies", () -> rows(list) == 2 + 10);
        View content = row(list, 1);
        assertEquals("Bob", ((TextView) content.findViewById(R.id.post_username)).getText().toString());
        assertEquals("Cats", ((TextView) content.findViewById(R.id.post_source)).getText().toString());
        // The post was created moments ago, so its time reads as a relative label.
        assertEquals("Just now", ((TextView) content.findViewById(R.id.post_time)).getText().toString());
        assertEquals("Kitten with white socks", ((TextView) content.findViewById(R.id.post_title)).getText().toString());
        assertTrue(body(content).contains("Looking for a calm home."));
        // The header counts all eleven replies even though only ten are loaded.
        assertEquals("Replies(11)", rowText(list, 2, R.id.text_floorcount));
        // Newest first: the nested reply, the eleventh, sits at the top as 11F and quotes its
        // parent's author and text.
        assertEquals("11F", rowText(list, 3, R.id.reply_floor));
        assertEquals("Bob", rowText(list, 3, R.id.reply_username));
        assertEquals("Answer 11", rowText(list, 3, R.id.reply_text));
        assertEquals(forum.getString(R.string.detail_widget_replyParent) + " Carol", rowText(list, 3, R.id.reply_username_parent));
        assertEquals("Answer 1", rowText(list, 3, R.id.reply_text_parent));
        // Position 4 holds the tenth top-level answer, whose footer layout must stay hidden.
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.reply_layout_footer).getVisibility());
        // Position 12 is the tenth loaded reply, floor 11 - 9 = 2, which floor() labels in words.
        assertEquals("Second reply", rowText(list, 12, R.id.reply_floor));
        // Tapping the author block opens a profile screen, which loads the author's name
        // asynchronously.
        content.findViewById(R.id.post_layout_user).performClick();
        Activity profile = next(forum);
        waitFor("profile", () -> {
            TextView name = profile.findViewById(R.id.item_name);
            return name != null && name.getText().toString().equals("Bob");
        });
    }

    @Test
    public void replyListAndOneReplyWithItsSubReplies() {
        Activity news = openFromList(1, "City opens a new dog park");
        news.findViewById(R.id.itemComment).performClick();
        Activity replies = next(news);
        assertEquals("Replies", text(replies, R.id.title));
        ListView list = replies.findViewById(R.id.list_view);
        // Waits until at least one reply row follows the leading rows.
        waitFor("replies", () -> rows(list) > 3);
        assertEquals("City opens a new dog park", rowText(list, 1, R.id.postTitle));
        assertEquals("Pet News Daily", rowText(list, 1, R.id.postSource));
        // Here the post header shows a full date and time with seconds.
        assertTrue(rowText(list, 1, R.id.postTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("All replies(" + post(101).getIntValue("replyCount") + ")", rowText(list, 2, R.id.text_lable));
        View first = row(list, 3);
        assertEquals("Alice", rowText(list, 3, R.id.reply_username));
        assertEquals("Finally, we needed this.", rowText(list, 3, R.id.reply_text));
        assertTrue(rowText(list, 3, R.id.reply_time).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Each reply row embeds its own ListView of child replies. Its adapter is asked for the
        // first child directly, since that list may not be laid out.
        ListView children = first.findViewById(R.id.list_view);
        View child = children.getAdapter().getView(0, null, children);
        assertEquals("Dave", ((TextView) child.findViewById(R.id.reply_username)).getText().toString());
        assertEquals("Agreed, see you there.", ((TextView) child.findViewById(R.id.reply_text)).getText().toString());
        // Tapping the reply row opens the screen for that one reply and its sub-replies.
        first.performClick();
        Activity sub = next(replies);
        assertTrue(sub instanceof DetailReplySubAct);
        assertEquals("Reply", text(sub, R.id.title));
        ListView subList = sub.findViewById(R.id.list_view);
        // Also waits until row 3 actually holds a reply text view, not only until there are enough
        // rows.
        waitFor("sub-replies", () -> rows(subList) > 2 && row(subList, 3).findViewById(R.id.reply_text) != null);
        assertEquals("Alice", rowText(subList, 1, R.id.reply_username));
        // The sub-reply screen shows the parent reply's content in a web view at position 1.
        assertTrue(shadowOf((WebView) row(subList, 1).findViewById(R.id.web_view)).getLastLoadData().data.contains("Finally, we needed this."));
        assertEquals("All replies to this reply", rowText(subList, 2, R.id.text_lable));
        assertEquals("Dave", rowText(subList, 3, R.id.reply_username));
        assertEquals("Agreed, see you there.", rowText(subList, 3, R.id.reply_text));
    }

    @Test
    public void tappingABodyImageOpensTheGalleryAtThatImage() throws Exception {
        Activity news = openFromList(1, "Shelter open day");
        // Taps the second of the body's three images.
        List<String> sources = tapBodyImage(news, "1");
        assertTrue(shadowOf((WebView) news.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("javascript:"));
        assertEquals(3, sources.size());

        Activity gallery = next(news);
        assertTrue(gallery instanceof DetailImageAct);
        ViewPager pager = gallery.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The gallery opens on the tapped index and holds every recorded source.
        assertEquals(1, pager.getCurrentItem());
        LinearLayout dots = gallery.findViewById(R.id.indicator);
        assertEquals(3, dots.getChildCount());
        // The selected dot is opaque white, and the others are white with alpha 0x7f.
        for (int i = 0; i < 3; i++)
            assertEquals(i == 1 ? Color.WHITE : 0x7fffffff,
                    ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor());
        // The last path segment of the src is the name the server serves the picture under.
        String name = sources.get(1).substring(sources.get(1).lastIndexOf('/') + 1);
        byte[] png = server.picture(name);
        // The decoded top-left pixel acts as a fingerprint of the tapped picture.
        int expected = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
        waitFor("the tapped picture", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // The page whose left edge equals the pager's scroll offset is the one on screen.
                // Its bitmap must match the fingerprint once it has loaded.
                if (page.getLeft() == pager.getScrollX() && page instanceof ZoomImageView
                        && ((ZoomImageView) page).getDrawable() instanceof BitmapDrawable)
                    return ((BitmapDrawable) ((ZoomImageView) page).getDrawable()).getBitmap().getPixel(0, 0) == expected;
            }
            return false;
        });
    }

    @Test
    public void galleryAndForumPostSurviveRecreation() throws Exception {
        Activity news = openFromList(1, "Shelter open day");
        tapBodyImage(news, "1");
        // The gallery is built from the exact intent the news screen started, so recreation keeps
        // those extras.
        ActivityController<DetailImageAct> gallery =
                Robolectric.buildActivity(DetailImageAct.class, shadowOf(news).getNextStartedActivity()).setup();
        ((ViewPager) gallery.get().findViewById(R.id.viewPager)).setCurrentItem(2);
        // recreate() saves and restores state, so the pager must keep its three pages and the
        // selected item 2.
        ViewPager pager = gallery.recreate().get().findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());

        String bob = token("13800000002", "bob12345"), carol = token("13800000003", "carol123");
        int id = newPost(bob, 0x100002, "Puppy after a turn", "<p>Still here.</p>");
        reply(carol, id, -1, "Turned answer");
        // The forum post is opened by deep link. The DetailForumAct intent that is started is then
        // built and recreated separately.
        Activity entrance = openLink("type=1&id=" + id);
        waitFor("forum post", () -> shadowOf(entrance).peekNextStartedActivity() != null
                && DetailForumAct.class.getName().equals(shadowOf(entrance).peekNextStartedActivity().getComponent().getClassName()));
        ActivityController<DetailForumAct> forum =
                Robolectric.buildActivity(DetailForumAct.class, shadowOf(entrance).getNextStartedActivity()).setup();
        ListView list = forum.recreate().get().findViewById(R.id.list_view);
        // Two leading rows, the single reply, and the end row, because one reply fills only a
        // short page.
        waitFor("replies", () -> rows(list) == 2 + 1 + 1);
        assertEquals("Puppy after a turn", rowText(list, 1, R.id.post_title));
        assertEquals("Turned answer", rowText(list, 3, R.id.reply_text));
    }

    @Test
    public void deepLinkOpensAWikiArticleAsWiki() {
        // 131073 is 0x20001, the format CardRulesTest maps to a wiki card.
        Activity wiki = route("type=1&id=105&format=131073");
        assertTrue(wiki instanceof DetailNewsAct);
        assertEquals("Wiki", text(wiki, R.id.title));
        assertEquals("How much should a cat eat", text(wiki, R.id.post_title));
        // Wiki articles hide the post time.
        assertEquals(View.GONE, wiki.findViewById(R.id.post_time).getVisibility());
        assertTrue(body(wiki.getWindow().getDecorView()).contains("An adult cat needs about 200 to 250 kcal a day"));
    }

    @Test
    public void shareFromTheMenuShowsTheBoardAndTheOutcome() {
        Activity news = openFromList(1, "City opens a new dog park");
        // Installing this package makes the first share target count as available.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(news.getPackageManager()).installPackage(qq);

        shadowOf(news).clickMenuItem(R.id.menuItem1);
        ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The share board lists four targets in a fixed order.
        assertEquals("[QQ, QZONE, WEIXIN, WEIXIN_CIRCLE]", java.util.Arrays.toString(board.getItems()));
        board.clickOnItem(0);
        waitFor("share toast", () -> "Shared".equals(lastToast()));

        // Lets 1.1 seconds pass before the menu is used again.
        idleFor(1100);
        shadowOf(news).clickMenuItem(R.id.menuItem1);
        // The third target has no installed client, so the failure toast names it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor("failure toast", () -> "Share failed:WEIXIN client not installed".equals(lastToast()));
    }

    // ---------------------------------------------------------------- rules

    private static String floor(int n) {
        // Floors 1 and 2 are spelled out, and any other floor is the number followed by F, for
        // example floor(3) gives 3F.
        return n == 1 ? "First reply" : n == 2 ? "Second reply" : n + "F";
    }

    @Test
    public void replyPagesFollowOnWithoutGapsOrRepeats() throws Exception {
        String bob = token("13800000002", "bob12345"), carol = token("13800000003", "carol123");

        // A forum post: newest first, pages of 10, the last short page ends the list.
        int forumPost = newPost(bob, 0x40003, "Paging puppies", "<p>Many replies.</p>");
        // Twenty-three top-level replies give pages of 10, 10 and 3.
        for (int i = 1; i <= 23; i++) reply(carol, forumPost, -1, "Floor " + i);
        ListView forum = route("type=1&id=" + forumPost).findViewById(R.id.list_view);
        waitFor("first page", () -> rows(forum) == 2 + 10);
        loadMore(forum);
        waitFor("second page", () -> rows(forum) == 2 + 20);
        loadMore(forum);
        // After the short third page, the end row adds one more: 2 + 23 + 1.
        waitFor("last page", () -> rows(forum) == 2 + 23 + 1);
        for (int i = 0; i < 23; i++) {
            // Newest first, so position 3 + i holds floor 23 - i. For example, i = 0 is floor 23
            // at position 3.
            assertEquals(floor(23 - i), rowText(forum, 3 + i, R.id.reply_floor));
            assertEquals("Floor " + (23 - i), rowText(forum, 3 + i, R.id.reply_text));
        }
        // Once the end row is shown, another fling must not call getPostReplyList again.
        int calls = server.calls("getPostReplyList");
        loadMore(forum);
        idleFor(500);
        assertEquals(calls, server.calls("getPostReplyList"));

        // A news post's reply list: oldest first.
        int newsPost = newPost(bob, 0x10001, "Paging news", "<p>News with replies.</p>");
        for (int i = 1; i <= 12; i++) reply(carol, newsPost, -1, "News reply " + i);
        Activity news = route("type=1&id=" + newsPost);
        news.findViewById(R.id.itemComment).performClick();
        ListView replies = next(news).findViewById(R.id.list_view);
        waitFor("first page", () -> rows(replies) == 2 + 10);
        loadMore(replies);
        // Twelve replies load as 10 and then 2, followed by the end row.
        waitFor("last page", () -> rows(replies) == 2 + 12 + 1);
        for (int i = 0; i < 12; i++) assertEquals("News reply " + (i + 1), rowText(replies, 3 + i, R.id.reply_text));

        // The replies below one reply: newest first.
        int top = reply(carol, newsPost, -1, "Top reply");
        for (int i = 1; i <= 12; i++) reply(bob, newsPost, top, "Sub reply " + i);
        ListView sub = route("type=2&id=" + top).findViewById(R.id.list_view);
        waitFor("first page", () -> rows(sub) == 2 + 10);
        loadMore(sub);
        waitFor("last page", () -> rows(sub) == 2 + 12 + 1);
        // Sub-replies come newest first, so position 3 holds Sub reply 12.
        for (int i = 0; i < 12; i++) assertEquals("Sub reply " + (12 - i), rowText(sub, 3 + i, R.id.reply_text));
    }

    @Test
    public void sortSwitchOrdersRepliesByTimeOrQuality() throws Exception {
        String bob = token("13800000002", "bob12345"), carol = token("13800000003", "carol123");
        String dave = token("13800000004", "dave1234");
        int postId = newPost(bob, 0x40004, "Sorting rabbits", "<p>Which answer is best?</p>");
        int first = reply(carol, postId, -1, "Early answer");
        int second = reply(dave, postId, -1, "Good answer");
        reply(carol, postId, -1, "Late answer");
        // The middle answer gets two supports, the first answer one, and the late answer none.
        // Best-first order is therefore Good, Early, Late.
        for (String who : new String[] {bob, carol}) server.call("supportReply", Collections.singletonMap("replyId", second), who);
        server.call("supportReply", Collections.singletonMap("replyId", first), bob);

        Activity forum = route("type=1&id=" + postId);
        ListView list = forum.findViewById(R.id.list_view);
        waitFor("replies", () -> rows(list) == 2 + 3 + 1);
        // Newest first is the default order before any choice is made.
        assertEquals("Newest first", rowText(list, 2, R.id.reply_sort));
        assertOrder(list, "Late answer", "Good answer", "Early answer");

        pickSort(list, R.id.lay_sortbytime_asc);
        waitFor("oldest first", () -> rowText(list, 3, R.id.reply_text).equals("Early answer"));
        assertEquals("Oldest first", rowText(list, 2, R.id.reply_sort));
        assertOrder(list, "Early answer", "Good answer", "Late answer");

        pickSort(list, R.id.lay_sortbyquailty);
        waitFor("best first", () -> rowText(list, 3, R.id.reply_text).equals("Good answer"));
        assertEquals("Best first", rowText(list, 2, R.id.reply_sort));
        assertOrder(list, "Good answer", "Early answer", "Late answer");
    }

    private static void assertOrder(ListView list, String... texts) {
        for (int i = 0; i < texts.length; i++) assertEquals(texts[i], rowText(list, 3 + i, R.id.reply_text));
    }

    private static void pickSort(ListView list, int choice) {
        // Lets 1.1 seconds pass, then scrolls to the top so that row() returns the shown sort row
        // at position 2.
        idleFor(1100);
        list.setSelection(0);
        idleFor(100);
        row(list, 2).findViewById(R.id.reply_layout_sort).performClick();
        // The sort choices show in a popup, and picking one must close it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(choice).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void deepLinkRoutesEachTypeAndReportsWhatItCannotOpen() {
        // 65537 is 0x10001 (news) and 262145 is 0x40001 (forum), the format codes CardRulesTest
        // uses.
        Activity news = route("type=1&id=101&format=65537");
        assertTrue(news instanceof DetailNewsAct);
        assertEquals("News", text(news, R.id.title));
        assertTrue(route("type=1&id=110&format=262145") instanceof DetailForumAct);
        // Reply id 5001 must open the sub-reply screen titled Answer.
        Activity reply = route("type=2&id=5001");
        assertTrue(reply instanceof DetailReplySubAct);
        assertEquals("Answer", text(reply, R.id.title));

        // An unknown type shows a toast and must not leave the loading indicator up.
        Activity unknown = openLink("type=7&id=101");
        idleFor(500);
        assertEquals("Not supported", lastToast());
        assertFalse(ViewUtils.isLoadingShowing(unknown));

        // A non-numeric id never reaches DetailEntranceAct, and the link ends at WelcomeAct.
        assertTrue(openLink("type=1&id=abc") instanceof WelcomeAct);

        // An id with no post shows the empty layout with the common error message, and loading has
        // stopped.
        Activity missing = openLink("type=1&id=999999");
        waitFor("error page", () -> missing.findViewById(R.id.layout_empty) != null);
        assertEquals(missing.getString(R.string.cmn_data_msg_error), text(missing, R.id.empty_tips));
        assertFalse(ViewUtils.isLoadingShowing(missing));
    }
}
