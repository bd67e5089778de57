/*
 * Exercises the editor side of the app under Robolectric with native graphics: publishing posts
 * and replies with camera and gallery pictures, the draft box and its drafts on disk, the
 * sub-board and tag pickers, the preview and the followed-topic screens. Helpers answer the camera
 * and gallery intents the editor starts by writing real JPEGs and feeding results back, and they
 * register a small media content provider for gallery uris. They also lay out list rows so views
 * can be tapped by their text, and query the server with the signed-in token to check what was
 * stored. Drafts sit in RichDataCache's static list, so `signedInApp` and the @After hook both
 * clear it, and `later` spaces out taps that the one-second guard would swallow.
 */
package com.lorsalix.petlove.view.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.view.MainAct;
import com.lorsalix.petlove.view.detail.DetailForumAct;
import com.lorsalix.petlove.widget.ScrollListView;
import com.lorsalix.petlove.widget.richtext.RichTextEditor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The editor, its drafts, the sub-board and tag pickers, the preview and the topic screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest extends AppTest {

    /** The system's media store as the gallery answers it: content://media/external/images/media/ID with its _data path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Maps media ids to file paths; it is static and not cleared here, and `pickPhoto` numbers
         * new entries size()+1, so ids keep growing across tests.
         */
        static final Map<Long, String> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns _ID and DATA for each file whose id equals the uri's last segment or whose
            // path equals the first selection argument, so lookups by id and by path both find the
            // row; anything else gives an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (Map.Entry<Long, String> e : files.entrySet()) {
                boolean byId = String.valueOf(e.getKey()).equals(uri.getLastPathSegment());
                if (byId || (args != null && e.getValue().equals(args[0]))) c.addRow(new Object[] {e.getKey(), e.getValue()});
            }
            return c;
        }

        /**
         * Every uri reports image/jpeg; insert returns null and delete and update report zero
         * rows.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Drafts live in a static list that outlasts a test: leave none for the next. */
    @After
    public void noDraftsLeft() {
        RichDataCache.clearDrafts();
    }

    // ------------------------------------------------------------------ helpers

    static Bitmap picture(int color) {
        // A 64x48 bitmap filled with one colour, enough for a valid JPEG whose bytes differ by
        // colour.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        return b;
    }

    MainAct signedInApp(String phone, String pwd) {
        // Signs in from a started app, then starts the main screen again so that it is built in
        // the signed-in state.
        startApp();
        signIn(phone, pwd);
        // The main screen as it shows after sign-in: its profile page loads the signed-in user,
        // whose name names the drafts' folder.
        MainAct main = startApp();
        waitFor("profile", () -> AppUtils.getUsername() != null);
        // Drafts live in a static list that outlasts a test: start with none.
        RichDataCache.clearDrafts();
        return main;
    }

    /** Lets the one-second guard against double taps pass (it reads the wall clock). */
    static void later() {
        try {
            Thread.sleep(1050);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shows a community page (3 adopt, 4 found pet, 5 dynamic) through the bottom bar and its tab; returns its list. */
    static ListView communityPage(MainAct main, int page) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_community);
        // Fragment 3 holds the first community tab, and its list must load before the tabs are
        // switched.
        ListView adopt = find(main.getSupportFragmentManager().getFragments().get(3).getView(), ListView.class);
        waitFor("list of page 3", () -> rows(adopt) > 0);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(page - 3).select();
        // Tabs start at page 3, so page 5 selects tab 2 and reads fragment 5; the fragment index
        // equals the page number.
        ListView list = find(main.getSupportFragmentManager().getFragments().get(page).getView(), ListView.class);
        waitFor("list of page " + page, () -> rows(list) > 0);
        return list;
    }

    /** Shows the profile page once the signed-in user's profile has loaded; returns its list. */
    static ListView profilePage(MainAct main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_profile);
        // The profile page is fragment 6 of the main screen.
        return find(main.getSupportFragmentManager().getFragments().get(6).getView(), ListView.class);
    }

    /** Clicks the view showing text (or the nearest clickable parent), as a user tapping it. */
    static void tap(View root, String text) {
        View v = findText(root, text);
        // Rows below the screen have no views yet, so each position is selected in turn with 20 ms
        // of idling until the text shows or the list ends.
        for (int i = 0; v == null && root instanceof ListView && i < ((ListView) root).getCount(); i++) {
            ((ListView) root).setSelection(i);                     // scrolls rows below the screen into view
            idleFor(20);
            v = findText(root, text);
        }
        // Fails if no shown view has the text; the loop below then climbs to the nearest ancestor
        // with a click listener, so text inside a row reaches the row's handler.
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static View findText(View root, String text) {
        // Only shown views count, so hidden copies of the text are ignored; the search is
        // depth-first and returns the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The FAB of the page shown now, and the editor it opens. */
    static EditorRichTextAct fabEditor(MainAct main) {
        main.findViewById(R.id.fab).performClick();
        EditorRichTextAct editor = next(main);
        idleFor(100);
        return editor;
    }

    static EditorRichTextAct editorFor(RichDataCache.Draft draft) {
        // The editor reads its draft from this AppUtils extra under POST_DATA_KEY, so it must be
        // put before the activity is built.
        AppUtils.putExtra(EditorRichTextAct.POST_DATA_KEY, draft);
        EditorRichTextAct editor = Robolectric.buildActivity(EditorRichTextAct.class).setup().get();
        idleFor(100);
        return editor;
    }

    static RichTextEditor content(Activity editor) {
        return editor.findViewById(R.id.et2);
    }

    /** Types into the editor's last text block, as a user writing below the last picture. */
    static void type(Activity editor, String words) {
        // Child 0 of the rich editor holds the blocks, and the last block is taken to be the text
        // field after the last picture.
        ViewGroup blocks = (ViewGroup) content(editor).getChildAt(0);
        EditText text = (EditText) blocks.getChildAt(blocks.getChildCount() - 1);
        text.requestFocus();
        text.setText(words);
        // Puts the cursor at the end, as typing would.
        text.setSelection(text.length());
    }

    static void title(Activity editor, String title) {
        ((EditText) editor.findViewById(R.id.et1)).setText(title);
    }

    /** Answers the camera intent the editor started: the camera writes its picture to the "output" uri. */
    static void takePhoto(Activity editor, int color) throws Exception {
        editor.findViewById(R.id.iv2).performClick();
        // The editor starts the capture for a result, and its "output" extra is where the picture
        // must be written.
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        Uri out = capture.getParcelableExtra("output");
        // Written through the content resolver, which accepts the content or file uri the editor
        // supplied.
        try (OutputStream os = editor.getContentResolver().openOutputStream(out)) {
            picture(color).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The capture returns no data intent, so the editor has to read the picture from the uri
        // it chose.
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Answers the gallery intent the editor started with a picture of the media store. */
    static void pickPhoto(Activity editor, int color, boolean asFile) throws Exception {
        // Named by colour, e.g. 0xFFCC6633 gives galleryffcc6633.jpg, so two colours never share a
        // file.
        File file = new File(editor.getCacheDir(), "gallery" + Integer.toHexString(color) + ".jpg");
        try (OutputStream os = new FileOutputStream(file)) {
            picture(color).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        long id = MediaProvider.files.size() + 1;
        MediaProvider.files.put(id, file.getAbsolutePath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        editor.findViewById(R.id.iv3).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A file manager answers with the file itself and often no type; the gallery with its media uri.
        Uri answer = asFile ? Uri.fromFile(file) : Uri.parse("content://media/external/images/media/" + id);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(answer));
    }

    static void publish(Activity editor) {
        // menuItem2 is the editor's publish item; for a draft that needs tags it opens the tag
        // screen instead.
        shadowOf(editor).clickMenuItem(R.id.menuItem2);
    }

    static void waitToast(int res) {
        // Resolves the string resource first so the comparison is with the text actually shown.
        String text = RuntimeEnvironment.getApplication().getString(res);
        waitFor("toast " + text, () -> text.equals(lastToast()));
    }

    static List<String> imagePaths(Activity editor) {
        List<String> paths = new ArrayList<>();
        // Only picture blocks have an imagePath; the paths come in block order.
        for (RichTextEditor.EditData d : content(editor).buildEditData()) if (d.imagePath != null) paths.add(d.imagePath);
        return paths;
    }

    /** The newest post the stand-in holds under that title. */
    static JSONObject serverPost(String title) {
        // Scans ids from 2000 down to 101, so the highest id with that name wins; null if none
        // matches.
        for (int id = 2000; id > 100; id--) {
            JSONObject r = server.call("getPost", java.util.Collections.singletonMap("postId", id), null);
            if (r.getIntValue("code") == 0 && title.equals(r.getJSONObject("data").getString("name"))) return r.getJSONObject("data");
        }
        return null;
    }

    /** Asks the stand-in directly, as the signed-in user; returns the answer's data. */
    static Object serverCall(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        // Uses the app's own token, so each call acts as whoever is signed in.
        JSONObject r = server.call(method, args, AppUtils.getToken());
        assertEquals(r.toString(), 0, r.getIntValue("code"));
        return r.get("data");
    }

    static List<String> followedTopics() {
        List<String> names = new ArrayList<>();
        // Asks for up to 1000 followed topics, which fetches them all in one page for these tests.
        for (Object o : (JSONArray) serverCall("getAttentionTags", "userId", AppUtils.getUserId(), "count", 1000)) names.add(((JSONObject) o).getString("name"));
        return names;
    }

    /** The topics a topic list shows. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not PostApi.Tag are skipped.
            if (item instanceof PostApi.Tag) names.add(((PostApi.Tag) item).name);
        }
        return names;
    }

    /** Lays out a list's rows the way a screen shows them; returns the row of the given entry. */
    static View row(ListView list, int position) {
        // Measures and lays the list out at 720 x 4000 px so its rows become child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        // The child index adds the header count and subtracts the first visible position: entry 0
        // with one header, while position 0 is first, is child 1.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    // ------------------------------------------------------------------ one test per job

    /** A post with a camera photo, text and a gallery photo is published to its board. */
    @Test
    public void publishPostWithPhotosShowsItInItsBoard() throws Exception {
        MainAct main = signedInApp("13800000001", "alice123");
        communityPage(main, 5);
        EditorRichTextAct editor = fabEditor(main);
        // The FAB on the dynamic page opens the editor with the title for a new dynamic post.
        assertEquals(editor.getString(R.string.editor_title_newDynamic), ((TextView) editor.findViewById(R.id.title)).getText().toString());
        title(editor, "Rex at the park");
        takePhoto(editor, 0xFF3366CC);
        type(editor, "He ran all afternoon.");
        pickPhoto(editor, 0xFFCC6633, false);
        // Three blocks: the camera photo, the text below it, then the gallery photo.
        assertEquals(3, content(editor).buildEditData().size());

        File photo = new File(imagePaths(editor).get(1));
        // The gallery copy's bytes are read before publishing, to compare them with what the
        // server serves.
        byte[] bytes = java.nio.file.Files.readAllBytes(photo.toPath());

        publish(editor);
        waitToast(R.string.editor_msg_richPostSuccess);
        JSONObject post = serverPost("Rex at the park");
        assertTrue(post.getString("summary"), post.getString("summary").contains("He ran all afternoon."));
        assertEquals(2, post.getJSONArray("images").size());
        // The server serves uploads under /release/pictures/ by file name, and identical bytes
        // show the file went up unchanged.
        try (InputStream in = new URL("http://" + server.host() + "/release/pictures/" + photo.getName()).openStream()) {
            assertTrue(java.util.Arrays.equals(bytes, in.readAllBytes()));
        }

        // A newly started main screen loads the dynamic list again from the server.
        ListView list = communityPage(startApp(), 5);
        waitFor("new post in the dynamic list", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof PostApi.BoardItem && "Rex at the park".equals(((PostApi.BoardItem) item).name)) return true;
            }
            return false;
        });
    }

    /** Leaving the editor keeps a draft; the draft box lists it, opens it, deletes one and clears all. */
    @Test
    public void draftBoxListsEditsDeletesAndClears() throws Exception {
        MainAct main = signedInApp("13800000001", "alice123");
        ListView profile = profilePage(main);
        // The first draft comes from the dynamic FAB, the second from the adopt FAB through its
        // board picker.
        for (String name : new String[] {"Kept for later", "Second thoughts"}) {
            EditorRichTextAct editor;
            if (name.startsWith("Kept")) {
                communityPage(main, 5);
                editor = fabEditor(main);
            } else {
                communityPage(main, 3);
                main.findViewById(R.id.fab).performClick();
                EditorRichBoardAct picker = next(main);
                // row() lays the picker's list out so that "Cats" has a view to tap.
                tap(row(picker.findViewById(R.id.list_view), 0), "Cats");
                picker.findViewById(R.id.submit).performClick();
                editor = next(picker);
                idleFor(100);
            }
            title(editor, name);
            takePhoto(editor, 0xFF448844);
            type(editor, "Walk at six");
            // Back saves a draft, shows a toast and closes the editor.
            editor.onBackPressed();
            assertEquals(editor.getString(R.string.editor_msg_richDraftSaved), lastToast());
            assertTrue(editor.isFinishing());
        }

        profilePage(main);
        tap(profile, main.getString(R.string.draft_box));
        EditorRichDraftAct box = next(main);
        ListView list = box.findViewById(R.id.listView);
        assertEquals(2, rows(list));
        View first = row(list, 0);
        String picture = box.getString(R.string.editor_widget_richDraftImgPlaceholder);
        // tv2 shows the picture placeholder followed by the text.
        assertEquals(picture + " Walk at six", ((TextView) first.findViewById(R.id.tv2)).getText().toString());
        // tv3 of this row starts with a label for the kind of draft.
        assertTrue(((TextView) first.findViewById(R.id.tv3)).getText().toString().startsWith("问答 · "));

        // Open the first draft: the editor shows what was left, and leaving again keeps the change.
        String kept = ((TextView) first.findViewById(R.id.tv1)).getText().toString();
        tap(first, kept);
        // Peeked before next() so the request intent can be handed back with the editor's result.
        Intent edit = shadowOf(box).peekNextStartedActivityForResult().intent;
        EditorRichTextAct editor = next(box);
        idleFor(100);
        assertEquals(kept, ((EditText) editor.findViewById(R.id.et1)).getText().toString());
        String photo = imagePaths(editor).get(0);
        assertTrue(new File(photo).length() > 0);
        type(editor, "Walk at six and at nine");
        editor.onBackPressed();
        // Returns the editor's result to the box, which then lists the edited text.
        shadowOf(box).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        assertEquals(2, rows(list));
        assertEquals(picture + " Walk at six and at nine", ((TextView) row(list, 0).findViewById(R.id.tv2)).getText().toString());

        tap(row(list, 0), box.getString(R.string.delete));
        assertEquals(box.getString(R.string.editor_msg_richDraftDeleteSuccess), lastToast());
        assertEquals(1, rows(list));
        // Deleting a draft also deletes its picture file.
        assertFalse(new File(photo).exists());

        // menuItem1 clears every draft, after which the box shows its empty message.
        shadowOf(box).clickMenuItem(R.id.menuItem1);
        idleFor(100);
        assertEquals(box.getString(R.string.editor_msg_richDraftClearSuccess), lastToast());
        assertEquals(0, rows(list));
        assertNotNull(findText(box.getWindow().getDecorView(), box.getString(R.string.editor_msg_richDraftEmpty)));
        assertEquals(0, RichDataCache.getDrafts().size());
    }

    /** The adopt board's FAB asks for a sub-board, then the editor publishes into it. */
    @Test
    public void subBoardPickerOpensEditorForTheChosenBoard() {
        MainAct main = signedInApp("13800000002", "bob12345");
        communityPage(main, 3);
        main.findViewById(R.id.fab).performClick();
        EditorRichBoardAct picker = next(main);
        ListView list = picker.findViewById(R.id.list_view);
        // The adopt board offers three sub-boards, and submit stays disabled until one is chosen.
        assertEquals(3, rows(list));
        View submit = picker.findViewById(R.id.submit);
        assertFalse(submit.isEnabled());

        TextView second = row(list, 1).findViewById(R.id.tv1);
        String board = second.getText().toString();
        tap(list, board);
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertTrue(picker.isFinishing());
        EditorRichTextAct editor = next(picker);
        idleFor(100);
        // The editor opened from the picker carries the title for a new adopt post.
        assertEquals(editor.getString(R.string.editor_title_newAdopt), ((TextView) editor.findViewById(R.id.title)).getText().toString());

        title(editor, "Tortoise needs a garden");
        type(editor, "Calm and forty years old.");
        publish(editor);
        waitToast(R.string.editor_msg_richPostSuccess);
        // The post is filed under the chosen sub-board.
        assertEquals(board, serverPost("Tortoise needs a garden").getJSONObject("board").getString("name"));
    }

    /** A draft with tags goes through the tag picker: search, add, remove, publish with the tags. */
    @Test
    public void tagPickerPublishesThePostWithItsTags() {
        signedInApp("13800000002", "bob12345");
        // Every starter in the app builds drafts without tags; this is the draft the FAB builds, with tags.
        EditorRichTextAct editor = editorFor(AppUtils.buildPostDraft(0x80001, true, 0x80001, 1));
        title(editor, "Which brush for a long coat");
        type(editor, "Ours keeps tangling.");
        publish(editor);
        EditorRichTagsAct tags = next(editor);

        // The search popup lists matches, and tapping one adds it to the chosen list.
        PopupWindow popup = search(tags, "gro");
        tap(popup.getContentView(), "Grooming");
        ListView chosen = tags.findViewById(R.id.listView);
        assertEquals(1, rows(chosen));
        // iv1 on a chosen row removes that tag.
        row(chosen, 0).findViewById(R.id.iv1).performClick();
        assertEquals(0, rows(chosen));
        shadowOf(tags).clickMenuItem(R.id.menuItem1);
        // Publishing with no tags is refused with a toast.
        assertEquals(tags.getString(R.string.editor_msg_richNeedTag), lastToast());

        tap(search(tags, "cat").getContentView(), "Cat");
        tap(search(tags, "gro").getContentView(), "Grooming");
        assertEquals(2, rows(chosen));
        // Waits out the double-tap guard after the refused publish.
        later();
        shadowOf(tags).clickMenuItem(R.id.menuItem1);
        assertTrue(tags.isFinishing());
        waitToast(R.string.editor_msg_richPostSuccess);
        JSONArray posted = serverPost("Which brush for a long coat").getJSONArray("tags");
        // The tags are sent in the order they were picked: Cat, then Grooming.
        assertEquals("Cat", posted.getJSONObject(0).getString("name"));
        assertEquals("Grooming", posted.getJSONObject(1).getString("name"));
    }

    static PopupWindow search(EditorRichTagsAct tags, String keyword) {
        ((EditText) tags.findViewById(R.id.et1)).setText(keyword);
        // Advances 600 ms so delayed search work can run, then waits for a showing popup with
        // rows.
        idleFor(600);
        waitFor("tag popup for " + keyword, () -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing() && rows(find(p.getContentView(), ListView.class)) > 0;
        });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Lays the popup's list out so its rows can be found by their text.
        row(find(popup.getContentView(), ListView.class), 0);
        return popup;
    }

    /** The editor's preview shows the title, the text and the picture as they will be published. */
    @Test
    public void previewShowsTheComposedPost() throws Exception {
        MainAct main = signedInApp("13800000001", "alice123");
        communityPage(main, 5);
        EditorRichTextAct editor = fabEditor(main);
        // Characters that HTML must escape, in both the title and the text.
        title(editor, "Look at <this>");
        type(editor, "Sun & snow");
        takePhoto(editor, 0xFF884422);
        shadowOf(editor).clickMenuItem(R.id.menuItem1);
        EditorRichHtmlAct preview = next(editor);

        // The title is shown as plain text, unescaped.
        assertEquals("Look at <this>", ((TextView) preview.findViewById(R.id.postTitle)).getText().toString());
        WebView web = preview.findViewById(R.id.web_view);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // In the page, spaces become &nbsp; and & becomes &amp;.
        assertTrue(page, page.contains("<p>Sun&nbsp;&amp;&nbsp;snow</p>"));
        String photo = new File(imagePaths(editor).get(0)).getName();
        // The picture is referenced by its bare file name.
        assertTrue(page, page.contains("src=\"" + photo + "\""));
        String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        assertTrue(new File(base.substring("file://".length()), photo).length() > 0);
    }

    /** The profile's topics row lists followed topics; the search follows and unfollows; a row unfollows. */
    @Test
    public void followedTopicsAreSearchedFollowedAndUnfollowed() {
        MainAct main = signedInApp("13800000004", "dave1234");
        ListView profile = profilePage(main);
        tap(profile, main.getString(R.string.editor_title_topic));
        EditorTopicAct topics = next(main);
        ScrollListView list = topics.findViewById(R.id.lv_tags);
        // Waits until the screen lists exactly the server's followed topics, in the same order.
        waitFor("followed topics", () -> names(list).equals(followedTopics()));
        assertFalse(names(list).contains("Hamster"));

        topics.findViewById(R.id.img_header_right).performClick();
        // Peeked so the search screen's result can be handed back below.
        Intent searchIntent = shadowOf(topics).peekNextStartedActivityForResult().intent;
        EditorTopicSearchAct search = next(topics);
        ((EditText) search.findViewById(R.id.editSearch)).setText("hams");
        ScrollListView found = search.findViewById(R.id.lv_searchtags);
        waitFor("search results", () -> names(found).contains("Hamster"));
        // Add follows the topic on the server and switches the button's text to the added label;
        // tapping that label unfollows it.
        tap(found, search.getString(R.string.editor_widget_topicAdd));
        waitFor("followed", () -> followedTopics().contains("Hamster") && findText(found, search.getString(R.string.editor_widget_topicAdded)) != null);
        // Each toggle is a tap that the one-second guard would swallow if it came too soon after
        // the previous one.
        later();
        tap(found, search.getString(R.string.editor_widget_topicAdded));
        waitFor("unfollowed", () -> !followedTopics().contains("Hamster") && findText(found, search.getString(R.string.editor_widget_topicAdd)) != null);
        later();
        tap(found, search.getString(R.string.editor_widget_topicAdd));
        waitFor("followed again", () -> followedTopics().contains("Hamster"));

        search.findViewById(R.id.img_header_left).performClick();
        // Handing back the search result makes the topic list reload from the server.
        shadowOf(topics).receiveResult(searchIntent, shadowOf(search).getResultCode(), null);
        waitFor("list reloaded", () -> names(list).contains("Hamster"));

        int at = names(list).indexOf("Hamster");
        // btn_delete on a row unfollows that topic on the server and removes the row.
        row(list, at).findViewById(R.id.btn_delete).performClick();
        waitFor("row removed", () -> !names(list).contains("Hamster"));
        assertFalse(followedTopics().contains("Hamster"));
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    /** Title, text, caption and picture limits cut or refuse with the code's messages; a missing draft closes the editor. */
    @Test
    public void editorLimitsAndTheirMessages() throws Exception {
        signedInApp("13800000003", "carol123");
        // A draft without tags; the title, text and caption limits are checked in turn.
        EditorRichTextAct editor = editorFor(AppUtils.buildPostDraft(0x80001, false, 0x80001, 1));
        EditText name = editor.findViewById(R.id.et1);
        name.setText("A title that runs on for more than forty letters");
        // Input past 40 letters is cut, and the toast formats 40 into its message.
        assertEquals(40, name.length());
        assertEquals(String.format(editor.getString(R.string.editor_msg_richNameLengthIsInvalid), 40), lastToast());
        // 5003 x characters, three over the limit.
        type(editor, new String(new char[5003]).replace('\0', 'x'));
        assertEquals(5000, content(editor).buildEditData().get(0).text.length());
        assertEquals(String.format(editor.getString(R.string.editor_msg_richContentLengthIsInvalid), 5000), lastToast());
        takePhoto(editor, 0xFF222222);
        // Child 1 of the blocks is the picture just taken; its EditText is the caption.
        EditText caption = find(((ViewGroup) content(editor).getChildAt(0)).getChildAt(1), EditText.class);
        caption.setText("A caption of many words");
        // Cut to ten characters, so "A caption " keeps its trailing space.
        assertEquals("A caption ", content(editor).buildEditData().get(1).imageDesc);
        assertEquals(String.format(editor.getString(R.string.editor_msg_richImageDescLengthIsInvalid), 10), lastToast());
        editor.finish();

        // A reply takes three pictures; a file manager's answer without a type is a picture too.
        EditorRichTextAct reply = editorFor(AppUtils.buildReplyDraft(113, "Welcome to the community", "{}"));
        takePhoto(reply, 0xFF111111);
        // Answered with a file uri, as a file manager would.
        pickPhoto(reply, 0xFF333333, true);
        // Pauses for the guard between one picker and the next.
        later();
        pickPhoto(reply, 0xFF555555, false);
        assertEquals(3, imagePaths(reply).size());
        later();
        // A fourth picture is refused, the count stays 3, and the toast names the limit.
        pickPhoto(reply, 0xFF777777, false);
        assertEquals(3, imagePaths(reply).size());
        assertEquals(String.format(reply.getString(R.string.editor_msg_richImageCountIsInvalid), 3), lastToast());
        // Every picture kept is a non-empty file.
        for (String path : imagePaths(reply)) assertTrue(path, new File(path).length() > 0);
        reply.finish();

        // Built with no draft extra, the editor closes itself with a toast; the board picker
        // closes as well when it gets no data.
        EditorRichTextAct none = Robolectric.buildActivity(EditorRichTextAct.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.editor_msg_richNeedPreData), lastToast());
        EditorRichBoardAct noBoard = Robolectric.buildActivity(EditorRichBoardAct.class).setup().get();
        assertTrue(noBoard.isFinishing());
    }

    /** A reply goes through the rich editor: illegal content keeps it as a draft, whose button opens the post; then it is sent. */
    @Test
    public void replyKeptOnIllegalContentThenSent() {
        MainAct main = signedInApp("13800000001", "alice123");
        ListView dynamic = communityPage(main, 5);
        String title = null;
        // Skips items that are not board posts until the first post's title is found.
        for (int i = 0; title == null; i++) {
            Object item = dynamic.getAdapter().getItem(i);
            if (item instanceof PostApi.BoardItem) title = ((PostApi.BoardItem) item).name;
        }
        row(dynamic, 0);                     // lays the rows out as the screen shows them
        tap(dynamic, title);
        DetailForumAct detail = next(main);
        detail.findViewById(R.id.itemReply).performClick();
        EditorRichTextAct editor = next(detail);
        idleFor(100);
        assertEquals(editor.getString(R.string.editor_title_newReply), ((TextView) editor.findViewById(R.id.title)).getText().toString());
        // The server refuses this text; the editor keeps it as a draft and says so.
        type(editor, "What a forbidden-word dog");
        publish(editor);
        waitToast(R.string.have_illegal_dropbox);

        tap(profilePage(main), main.getString(R.string.draft_box));
        EditorRichDraftAct box = next(main);
        ListView list = box.findViewById(R.id.listView);
        assertEquals(1, rows(list));
        long saved = ((RichDataCache.Draft) list.getAdapter().getItem(0)).recTime;
        // tv3 joins the kind label with the save time formatted by AppUtils.relativeTime.
        assertEquals("评论 · " + AppUtils.relativeTime(saved), ((TextView) row(list, 0).findViewById(R.id.tv3)).getText().toString());
        // The draft's post button opens the post it replies to.
        tap(row(list, 0), box.getString(R.string.editor_widget_richDraftPost));
        DetailForumAct replied = next(box);
        assertNotNull(findText(replied.getWindow().getDecorView(), title));

        // Tapping the draft's text reopens it in the editor.
        tap(row(list, 0), "What a forbidden-word dog");
        Intent edit = shadowOf(box).peekNextStartedActivityForResult().intent;
        editor = next(box);
        idleFor(100);
        type(editor, "What a lovely dog");
        publish(editor);
        waitToast(R.string.editor_msg_richReplySuccess);
        // Once the reply is sent, the draft is gone from the box.
        shadowOf(box).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        assertEquals(0, rows(list));
        boolean sent = false;
        for (Object o : (JSONArray) serverCall("getPostReplyList", "postId", serverPost(title).getIntValue("id"), "replyId", -1, "count", 100)) {
            // Stored content has its spaces escaped as &nbsp;, so the check uses that form.
            sent |= ((JSONObject) o).getString("content").contains("What&nbsp;a&nbsp;lovely&nbsp;dog");
        }
        assertTrue(sent);
    }

    /** Drafts are read back from disk at a restart with their pictures; removing one removes its pictures; ids stay unique. */
    @Test
    public void draftsSurviveARestartWithTheirPictures() throws Exception {
        MainAct main = signedInApp("13800000001", "alice123");
        communityPage(main, 5);
        EditorRichTextAct editor = fabEditor(main);
        title(editor, "Still here tomorrow");
        takePhoto(editor, 0xFF4488CC);
        String photo = imagePaths(editor).get(0);
        // Back saves the draft and its picture to disk.
        editor.onBackPressed();

        RichDataCache.loadDrafts();          // what the app start does
        assertEquals(1, RichDataCache.getDrafts().size());
        RichDataCache.Draft loaded = RichDataCache.getDrafts().get(0);
        // A draft stores the names of its picture files, not their full paths.
        assertEquals(java.util.Collections.singletonList(new File(photo).getName()), loaded.imageNames);

        // A draft saved with an id from a clock that ran ahead: new drafts still get ids of their own.
        JSONObject ahead = loaded.toJson();
        // One hour ahead of now.
        long future = System.currentTimeMillis() + 3600000;
        ahead.put("serialId", String.valueOf(future));
        // Two levels above the picture is the drafts folder; each draft's JSON goes in
        // Entity/<serialId>.
        File dir = new File(photo).getParentFile().getParentFile();
        // writeUTF writes a two-byte length and then modified UTF-8; loadDrafts reading this file
        // back is part of the four drafts counted below.
        try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "Entity/" + future), "rw")) {
            raf.writeUTF(ahead.toString());
        }
        RichDataCache.loadDrafts();
        RichDataCache.PostDraft a = AppUtils.buildPostDraft(0x40002, false, 0x40001, 1);
        RichDataCache.PostDraft b = AppUtils.buildPostDraft(0x40003, false, 0x40001, 1);
        a.name = "a";
        b.name = "b";
        RichDataCache.addDraft(a);
        RichDataCache.addDraft(b);
        long serialA = a.toJson().getLongValue("serialId"), serialB = b.toJson().getLongValue("serialId");
        // New ids are larger than the future id already saved and rise from one draft to the next,
        // so they never collide with it.
        assertTrue(serialA > future && serialB > serialA);
        RichDataCache.loadDrafts();
        // The original, its copy dated in the future, a and b.
        assertEquals(4, RichDataCache.getDrafts().size());

        tap(profilePage(main), main.getString(R.string.draft_box));
        EditorRichDraftAct box = next(main);
        ListView list = box.findViewById(R.id.listView);
        int at = -1;
        // Two drafts share the title, the original and its copy; at < 0 keeps the first match.
        for (int i = 0; i < rows(list); i++) {
            if ("Still here tomorrow".equals(((RichDataCache.Draft) list.getAdapter().getItem(i)).name) && at < 0) at = i;
        }
        tap(row(list, at), box.getString(R.string.delete));
        // Deleting the draft removes its picture file.
        assertFalse(new File(photo).exists());
    }

    /** Tags picked on the tag screen stay with the draft: on the back button and when publishing fails. */
    @Test
    public void pickedTagsStayWithTheDraft() {
        signedInApp("13800000002", "bob12345");
        EditorRichTextAct editor = editorFor(AppUtils.buildPostDraft(0x80001, true, 0x80001, 1));
        title(editor, "Spam-banned words here");
        type(editor, "Grooming question.");
        publish(editor);
        EditorRichTagsAct tags = next(editor);
        tap(search(tags, "gro").getContentView(), "Grooming");
        // The toolbar's ImageButton is its navigation button, which leaves the tag screen.
        find(tags.findViewById(R.id.toolbar), android.widget.ImageButton.class).performClick();
        assertTrue(tags.isFinishing());

        later();
        publish(editor);
        tags = next(editor);
        idleFor(100);
        ListView chosen = tags.findViewById(R.id.listView);
        // The reopened tag screen still holds Grooming from before.
        assertEquals(1, rows(chosen));
        tap(search(tags, "cat").getContentView(), "Cat");
        // The title holds words the server refuses, so publishing fails and the draft is kept.
        shadowOf(tags).clickMenuItem(R.id.menuItem1);
        waitToast(R.string.have_illegal_dropbox);

        RichDataCache.loadDrafts();
        RichDataCache.PostDraft kept = RichDataCache.getPostDraft(0x80001);
        assertNotNull(kept);
        // Both tags are saved with the draft, in the order they were picked.
        assertEquals(java.util.Arrays.asList("Grooming", "Cat"), kept.subTagNames);
    }

    /** Topic lists page on with the offset they have reached; the search adds 30 topics at most. */
    @Test
    public void topicListsPageOnAndWarnOfTheLimit() {
        MainAct main = signedInApp("13800000003", "carol123");
        // Creates 35 numbered tags, Kibble 01 to Kibble 35, and follows each, so the followed list
        // spans two pages.
        for (int i = 1; i <= 35; i++) {
            int id = server.addTag(String.format("Kibble %02d", i));
            serverCall("addAttentionTag", "tagId", id);
        }
        // Includes any topics the account already followed, so the second page is checked against
        // this total.
        int followed = followedTopics().size();
        tap(profilePage(main), main.getString(R.string.editor_title_topic));
        EditorTopicAct topics = next(main);
        ScrollListView list = topics.findViewById(R.id.lv_tags);
        // The first page holds 30 topics.
        waitFor("first page", () -> rows(list) == 30);
        // Loads the next page from the offset the list has reached.
        list.startBottomRefresh();
        waitFor("second page", () -> rows(list) == followed);

        topics.findViewById(R.id.img_header_right).performClick();
        EditorTopicSearchAct search = next(topics);
        ((EditText) search.findViewById(R.id.editSearch)).setText("kibble");
        ScrollListView found = search.findViewById(R.id.lv_searchtags);
        waitFor("a full page", () -> rows(found) == 30);
        // The limit message formats 30 into its text.
        String add = search.getString(R.string.editor_widget_topicAdd), limit = search.getString(R.string.maxcount_of_skilled_tag_is, 30);
        // The first 30 adds go through without the limit message.
        for (int i = 0; i < 30; i++) {
            tap(row(found, i), add);
            assertNotEquals(limit, lastToast());
        }
        found.startBottomRefresh();
        waitFor("the rest", () -> rows(found) == 35);
        // After the last page, the list says there is no more.
        assertEquals(search.getString(R.string.cmn_data_msg_notMore), lastToast());
        // The 31st add is refused with the limit message, and its button keeps the add text.
        tap(row(found, 30), add);
        assertEquals(limit, lastToast());
        assertEquals(add, ((TextView) row(found, 30).findViewById(R.id.btn_add)).getText().toString());
    }
}
