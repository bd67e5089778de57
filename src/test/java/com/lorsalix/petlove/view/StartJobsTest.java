/*
 * Covers start-up and the main screen's jobs. The launcher's storage-permission gate either closes
 * the app or leads through a welcome ad. The main screen's pager, tabs, bottom navigation, FAB and
 * double-back exit are checked, along with CommonService's handoff to the UI thread. Other tests
 * cover the on-disk list cache and the loaders for avatars, summaries and post bodies. Tests run
 * with native graphics, so decoded bitmaps carry real pixels that showsPicture can compare with
 * the server's picture. Helpers come from AppTest and from StartTest (fragment, list, ids,
 * deadPort).
 */
package com.lorsalix.petlove.view;

import static com.lorsalix.petlove.view.StartTest.deadPort;
import static com.lorsalix.petlove.view.StartTest.fragment;
import static com.lorsalix.petlove.view.StartTest.ids;
import static com.lorsalix.petlove.view.StartTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.Service.CommonService;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.TextViewLoader;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.view.detail.DetailNewsAct;
import com.lorsalix.petlove.view.editor.EditorRichBoardAct;
import com.lorsalix.petlove.view.editor.EditorRichTextAct;
import com.lorsalix.petlove.view.editor.EditorWikiFilterAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest extends AppTest {
    @Test
    public void launcherAsksForStorageClosesWhenDeniedAndShowsWelcomeAdWhenGranted() throws Exception {
        // setup() runs the lifecycle, which is where the launcher asks for WRITE_EXTERNAL_STORAGE;
        // this first activity is the one the user turns down.
        EntranceAct denied = Robolectric.buildActivity(EntranceAct.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // Clears anything started during setup, so the null check below sees only what the denial
        // causes.
        shadowOf(denied).clearNextStartedActivities();
        denied.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Runs posted main-looper work, so the toast and finish caused by the denial have happened
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(denied.getString(R.string.give_storage_permission), lastToast());
        assertTrue(denied.isFinishing());
        assertNull(shadowOf(denied).getNextStartedActivity());
        // App initialisation must wait for a grant, so AppMain has no network manager yet.
        assertNull("initialised though the user said no", AppMain.getInstance().getNetworkManager());

        ActivityController<EntranceAct> entrance = Robolectric.buildActivity(EntranceAct.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(entrance.get()).clearNextStartedActivities();
        // Seeds a welcome ad before the grant: id, a 3000 ms duration and a click URL in
        // PrefsStore, plus a 40x60 PNG at APP_ROOT_DIR/AD/welcome.png.
        PrefsStore.getInstance().setString("AD.Welcome.ID", "7");
        PrefsStore.getInstance().setLong("AD.Welcome.Duration", 3000);
        PrefsStore.getInstance().setString("AD.Welcome.ClickURL", "http://127.0.0.1/ad");
        new File(PetLoveUtils.APP_ROOT_DIR + "AD").mkdirs();
        try (FileOutputStream out = new FileOutputStream(PetLoveUtils.APP_ROOT_DIR + "AD/welcome.png")) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try {
            // Grants the permission in the shadow application as well as reporting it in the
            // result, so later permission checks also pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            entrance.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertNotNull(AppMain.getInstance().getNetworkManager());
            assertTrue(entrance.get().isFinishing());
            WelcomeAct welcome = next(entrance.get());
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.vAD).getVisibility());
            // The 3000 ms duration shows as "3s" on the countdown.
            assertEquals("3s", ((TextView) welcome.findViewById(R.id.tvRemainTime)).getText().toString());
            welcome.findViewById(R.id.vAD).performClick();
            Intent browser = shadowOf(welcome).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://127.0.0.1/ad", browser.getDataString());
            // Pausing and resuming mimic a trip to the browser. At 1500 ms nothing has started,
            // and after 3100 ms in all the main screen follows.
            welcome.onPause();
            welcome.onResume();     // back from the browser before the ad ends
            idleFor(1500);
            assertNull("left the ad before its 3 s", shadowOf(welcome).getNextStartedActivity());
            idleFor(1600);
            assertTrue(next(welcome) instanceof MainAct);
        } finally {
            // Deletes the ad picture in finally, even when an assertion fails.
            new File(PetLoveUtils.APP_ROOT_DIR + "AD/welcome.png").delete();
        }
    }

    @Test
    public void mainScreenSwitchesGroupsPagesFabAndSearchAndExitsOnSecondBack() throws Exception {
        MainAct main = startApp();
        signIn("13800000002", "bob12345");
        ViewPager pager = main.findViewById(R.id.viewPager);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        FloatingActionButton fab = main.findViewById(R.id.fab);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // A fresh main screen shows three tabs and no FAB on its first page.
        assertEquals(3, tabs.getTabCount());
        assertEquals(View.GONE, fab.getVisibility());

        tabs.getTabAt(2).select();                                  // wiki tab
        idleFor(400);
        assertEquals(2, pager.getCurrentItem());
        // The wiki page shows the wiki FAB icon, and the FAB opens EditorWikiFilterAct.
        assertEquals(EditorWikiFilterAct.class, clickFab(main, R.drawable.vec_fab_wiki));

        pager.setCurrentItem(3);                                    // swipe into the community group
        idleFor(400);
        // Page 3 is the first page of the second group: the bottom navigation follows the pager,
        // and the tabs become that group's three.
        assertTrue(nav.getMenu().findItem(R.id.nav_community).isChecked());
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.board_title_adopt), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals(EditorRichBoardAct.class, clickFab(main, R.drawable.vec_fab_post));
        // Each board page passes its own format as an extra, 0x40001 here and 0x100001 on page 4;
        // page 5 opens EditorRichTextAct instead.
        assertEquals(0x40001, AppUtils.removeExtra(EditorRichBoardAct.EXTRA_FORMAT));
        list(main, 4);
        assertEquals(EditorRichBoardAct.class, clickFab(main, R.drawable.vec_fab_post));
        assertEquals(0x100001, AppUtils.removeExtra(EditorRichBoardAct.EXTRA_FORMAT));
        list(main, 5);
        assertEquals(EditorRichTextAct.class, clickFab(main, R.drawable.vec_fab_post));

        nav.findViewById(R.id.nav_profile).performClick();
        idleFor(400);
        // Page 6 is the profile group, with one tab, no FAB and no search menu item.
        assertEquals(6, pager.getCurrentItem());
        assertEquals(1, tabs.getTabCount());
        assertEquals(View.GONE, fab.getVisibility());
        assertNull(toolbar.getMenu().findItem(R.id.menuItem1));     // no search on the profile page

        nav.findViewById(R.id.nav_home).performClick();             // back to the page last shown there
        idleFor(400);
        // Page 2 was the home group's last page shown, so the main screen returns there.
        assertEquals(2, pager.getCurrentItem());
        toolbar.getMenu().performIdentifierAction(R.id.menuItem1, 0);
        assertEquals(SearchAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A first back only shows the exit toast and keeps the screen open.
        pressBack(main);
        assertEquals(main.getString(R.string.toast_click_again_exit), lastToast());
        assertFalse(main.isFinishing());
        Thread.sleep(1100);                                         // too late for a second back
        // This back comes after the window has closed, so it only starts a new one; the back right
        // after it exits with result code 10.
        pressBack(main);
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
        assertEquals(10, shadowOf(main).getResultCode());
    }

    @Test
    public void commonServiceToastsFromAnyThreadAndRunsCallbacksOnUiThread() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // Both calls are made from a worker thread. join makes sure they were issued before the
        // test waits for the callback, which must then run on the main looper's thread.
        Thread worker = new Thread(() -> {
            CommonService.showToastRes(R.string.toast_click_again_exit);
            CommonService.postCallback(new PetLoveUtils.Callback() {
                @Override
                public void execute() {
                    ranOn.set(Thread.currentThread());
                }
            });
        });
        worker.start();
        worker.join();
        waitFor("callback", () -> ranOn.get() != null);
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_click_again_exit), lastToast());
        // Called from the test's own thread, the toast is there at once, with no idling in
        // between.
        CommonService.showToast("on the UI thread");
        assertEquals("on the UI thread", lastToast());
    }

    @Test
    public void listLoadedOnceIsShownFromDiskCacheWhenServerDoesNotAnswer() throws Exception {
        MainAct main = startApp();
        // Loads page 1 while the server answers and notes the ids it shows.
        List<Integer> shown = ids(list(main, 1));
        // Waits until the app has stored the server's host as "dataserver", the value the next
        // line overwrites.
        waitFor("server list", () -> server.host().equals(PrefsStore.getInstance().getString("dataserver", null)));
        // Points the data server at a closed loopback port, so the second start cannot fetch and
        // the same ids must come from the disk cache.
        PrefsStore.getInstance().setString("dataserver", "127.0.0.1:" + deadPort());
        assertEquals(shown, ids(list(startApp(), 1)));
    }

    @Test
    public void loadersFillImagesTextAndPostBodiesFromServer() throws Exception {
        MainAct main = startApp();
        ListView adopt = list(main, 3);
        // Each retry idles 50 ms and skips header views and any entry that is not a BoardItem, to
        // reach the first post. It then compares that row's avatar with the user's icon picture.
        waitFor("avatar", () -> {
            idleFor(50);
            int pos = adopt.getHeaderViewsCount();
            while (!(adopt.getAdapter().getItem(pos) instanceof PostApi.BoardItem)) pos++;
            PostApi.BoardItem post = (PostApi.BoardItem) adopt.getAdapter().getItem(pos);
            // ListView holds child views only for visible rows, so the child index is the adapter
            // position minus the first visible position.
            ImageView avatar = adopt.getChildAt(pos - adopt.getFirstVisiblePosition()).findViewById(R.id.post_photo);
            return showsPicture(avatar, post.user.icon.getUrl());
        });

        ListView news = list(main, 1);
        PostApi.BoardItem item = (PostApi.BoardItem) news.getAdapter().getItem(news.getHeaderViewsCount());
        // The expected text is the post's HTML content with tags stripped. Its first 20
        // characters, or fewer if it is shorter, must show up in both the summary and the web
        // view.
        String body = server.call("getPost", Collections.singletonMap("postId", item.id), null).getJSONObject("data").getString("content");
        String text = body.replaceAll("<[^>]+>", "").trim();
        String start = text.substring(0, Math.min(20, text.length()));
        TextView summary = new TextView(main);
        // Submits the post id to the page fragment's TextViewLoader, with a new TextView as its
        // only target view.
        fragment(main, 0).findProvider(TextViewLoader.class.getName()).submit(item.id, new View[] {summary}, item.id, null);
        waitFor("text", () -> summary.getText().toString().contains(start));

        // Clicking the first post opens DetailNewsAct, whose WebView must in time be loaded with
        // data that contains the body's start.
        news.getChildAt(news.getHeaderViewsCount()).performClick();
        DetailNewsAct detail = next(main);
        WebView web = detail.findViewById(R.id.web_view);
        waitFor("post body", () -> shadowOf(web).getLastLoadData() != null
                && shadowOf(web).getLastLoadData().data.contains(start));
    }

    /** Whether the view shows the stand-in's picture: its opaque pixels are the picture's two colours or blends of them. */
    private static boolean showsPicture(ImageView view, String name) {
        // Without a bitmap drawable the picture has not arrived yet.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        byte[] png = server.picture(name);
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The picture's two colours are read from pixels (0,0) and (8,0).
        int c1 = picture.getPixel(0, 0), c2 = picture.getPixel(8, 0);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int opaque = 0, blends = 0;
        // Pixels whose alpha is below 0xFF are skipped. Each opaque pixel is projected onto the
        // RGB segment from c1 to c2.
        for (int x = 0; x < shown.getWidth(); x++)
            for (int y = 0; y < shown.getHeight(); y++) {
                int c = shown.getPixel(x, y);
                if (c >>> 24 != 0xFF) continue;
                opaque++;
                double t = 0, len = 0;
                // Across the blue, green and red bytes, t sums (c - c1)·(c2 - c1) and len sums (c2
                // - c1)²; t/len clamped to 0..1 picks the nearest point on the segment.
                for (int shift = 0; shift < 24; shift += 8) {
                    int a = c1 >> shift & 0xFF, d = (c2 >> shift & 0xFF) - a;
                    t += ((c >> shift & 0xFF) - a) * d;
                    len += d * d;
                }
                t = Math.max(0, Math.min(1, t / len));
                double off = 0;
                // off is the squared distance from the nearest blend. For example, with black and
                // white and a pixel of (100,100,104): t is 77520/195075, about 0.397, the blend is
                // about 101.3 per channel, and off is about 10.7, so it counts.
                for (int shift = 0; shift < 24; shift += 8) {
                    int a = c1 >> shift & 0xFF;
                    double e = a + t * ((c2 >> shift & 0xFF) - a) - (c >> shift & 0xFF);
                    off += e * e;
                }
                if (off < 64) blends++;
            }
        // Needs at least one opaque pixel and more than 90% blends, using integer division: with
        // 50 opaque pixels the threshold is 45, so at least 46 must be blends.
        return opaque > 0 && blends > opaque * 9 / 10;
    }

    /** Checks the FAB's icon, clicks it and returns the screen the click opened. */
    private static Class<?> clickFab(MainAct main, int icon) throws Exception {
        FloatingActionButton fab = main.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The shadow records which drawable resource the FAB's icon was created from.
        assertEquals(icon, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        // Returns the class of the activity the click started, read from the next started intent.
        return Class.forName(shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void pressBack(Activity activity) {
        // Sends both key-down and key-up, as a real press does, so handlers on either event see
        // it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
