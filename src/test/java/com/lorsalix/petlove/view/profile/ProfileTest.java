/*
 * Robolectric tests that drive the profile screens through taps and check the results both on
 * screen and in the server's own records. Each test first sets up accounts and data with direct
 * server calls, then signs in through the app's own sign-in screen with the base class helpers.
 * After that it taps rows found by their visible text. Each screen a tap starts must be brought up
 * with open before its views can be used, and finished screens are torn down with closeFinished or
 * backToMain. Checks read the bracketed text of a view, or ask the server through call and
 * profileOnServer. The helpers at the end find a post's author, simulate a crop app, fill the edit
 * dialogs and compare picture colours.
 */
package com.lorsalix.petlove.view.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.setting.account.AccSignInAct;
import com.lorsalix.petlove.view.setting.account.AccSignUpAct;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

public class ProfileTest extends ProfileTestBase {

    /** The profile from the server, five edits kept there, a new password, then sign-out. */
    @Test
    public void myProfileEditsNewPasswordAndSignOut() {
        // The saved zone is restored in the finally block below, so later tests get the old
        // default back even when an assertion here fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));   // the app's users' zone, as its dates assume
        try {
            // newAccount returns the registration answer, whose "avatar" field holds the user id
            // that profileOnServer needs later.
            int userId = newAccount("13712340034", "profile34").getIntValue("avatar");
            ListView page = signedInProfilePage("13712340034", "profile34", "user0034");
            tap(row(page, "user0034"));
            ProfileMeAct me = open(main.get());
            ListView list = me.findViewById(R.id.list_view);
            // The wait needs both the server call and the row text, so it ends only once the list
            // shows the fetched profile rather than whatever the header carried in.
            waitFor("profile", () -> server.calls("getUserDetailInfoById") > 0 && texts(list).contains("[user0034]"));

            // Each edit or choice goes through its own dialog and OK button; there is no separate
            // save step before the server is read below.
            edit(me, list, R.string.nickname, "Nemo");
            choose(me, list, R.string.sex, R.string.male);
            edit(me, list, R.string.baby_nickname, "Rex");
            choose(me, list, R.string.baby_sex, R.string.princess);
            tap(row(list, me.getString(R.string.baby_brithday)));
            Dialog date = ShadowDialog.getLatestDialog();
            ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(2021, 4, 9);
            tap(date.findViewById(R.id.btn_ok));
            // No waitFor comes before this read, so each dialog's change must have reached the
            // server by the time tap has idled the main looper.
            JSONObject held = profileOnServer(userId);
            assertEquals("Nemo", held.getString("name"));
            assertEquals("male", held.getString("sex"));
            assertEquals("Rex", held.getString("babyName"));
            // The princess choice is stored as "female" and shown as "Girl", so the stored value
            // and the label differ.
            assertEquals("female", held.getString("babySex"));
            assertEquals("20210509000000", held.getString("babyBirthday"));

            // Finishing the screen and reopening it from the page makes the second screen load
            // from the server, not from the first screen's state.
            me.finish();
            backToMain();
            tap(row(page, "Nemo"));
            ProfileMeAct again = open(main.get());
            ListView shown = again.findViewById(R.id.list_view);
            waitFor("reload", () -> texts(shown).contains("[Nemo]"));
            // The account row shows the phone number with its middle digits masked.
            assertTrue(texts(shown), texts(shown).contains("[Account][137****0034]"));
            assertTrue(texts(shown), texts(shown).contains("[Gender][Male]"));
            assertTrue(texts(shown), texts(shown).contains("[Pet name][Rex]"));
            assertTrue(texts(shown), texts(shown).contains("[Pet gender][Girl]"));
            assertTrue(texts(shown), texts(shown).contains("[Pet birthday][2021-05-09]"));

            tap(row(shown, again.getString(R.string.password)));
            // The password row opens the sign-up screen with the phone number already filled in,
            // so only the code and the new password are typed.
            AccSignUpAct reset = open(again);
            assertEquals("13712340034", ((TextView) reset.findViewById(R.id.edit_phoneno)).getText().toString());
            tap(reset.findViewById(R.id.text_getcode));
            waitFor("code", () -> server.lastCode("13712340034") != null);
            type(reset, R.id.edit_code, server.lastCode("13712340034"));
            type(reset, R.id.edit_pwd, "profile43");
            // The token is kept so the test can later show that a new sign-in replaced it.
            String token = AppUtils.getToken();
            tap(reset.findViewById(R.id.btn_ok));
            waitFor("reset", reset::isFinishing);
            // Passing the finished reset screen's result back makes the profile screen start a
            // sign-in, which then finishes with no typing.
            returnResult(again, reset);
            AccSignInAct signIn = open(again);
            waitFor("signed in again", signIn::isFinishing);
            assertNotEquals(token, AppUtils.getToken());
            closeFinished();

            // The submit button signs out: the screen finishes, the token is cleared and a sign-in
            // screen is started from it.
            tap(again.findViewById(R.id.submit));
            assertTrue(again.isFinishing());
            assertNull(AppUtils.getToken());
            assertTrue(open(again) instanceof AccSignInAct);
            backToMain();
            waitFor("signed-out header", () -> texts(page).contains("[" + main.get().getString(R.string.profile_widget_notSignIn) + "]"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Avatars: a gallery picture and a photo, each cropped, uploaded and shown; a preset face. */
    @Test
    public void avatarFromGalleryCameraOrPresetFace() throws Exception {
        int userId = newAccount("13712340041", "avatar123").getIntValue("avatar");
        ListView page = signedInProfilePage("13712340041", "avatar123", "user0041");
        tap(row(page, "user0041"));
        ProfileMeAct me = open(main.get());
        ListView list = me.findViewById(R.id.list_view);
        waitFor("profile", () -> server.calls("getUserDetailInfoById") > 0 && texts(list).contains("[user0041]"));
        String header = me.getString(R.string.header);

        // The picture goes in the app's cache directory so that a file Uri to it can be opened
        // through the content resolver, as the crop helper does.
        File picture = new File(PetLoveUtils.CACHE_DIR, "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            solid(600, 400, 0xFF3366CC).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(row(list, header));
        // Item 0 of the avatar chooser is the gallery, item 1 the camera and item 2 the preset
        // faces, as the intents asserted below show.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(me).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop(me);
        // The server is polled until the icon url has changed, so the thumb read next belongs to
        // the upload just made.
        waitFor("gallery avatar", () -> !"avatar".equals(profileOnServer(userId).getJSONObject("icon").getString("url")));
        // This thumb is kept so the camera step can tell when its own upload has replaced it.
        String thumb = profileOnServer(userId).getJSONObject("icon").getString("thumb");
        assertNotNull(server.picture(thumb));
        // The cropped picture is JPEG, so the colour is compared with near's tolerance rather than
        // exactly.
        waitFor("avatar shown", () -> near(centreColour(row(list, header)), 0x3366CC));

        tap(row(list, header));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent camera = shadowOf(me).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the Uri the camera intent names as its output, and the result
        // carries no data; the app therefore has to read the picture from its own output Uri.
        try (OutputStream out = me.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            solid(640, 480, 0xFFCC6633).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(me).receiveResult(camera, Activity.RESULT_OK, null);
        crop(me);
        waitFor("photo avatar", () -> !thumb.equals(profileOnServer(userId).getJSONObject("icon").getString("thumb")));
        waitFor("photo shown", () -> near(centreColour(row(list, header)), 0xCC6633));

        tap(row(list, header));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ProfileFacesAct faces = open(me);
        GridView grid = faces.findViewById(R.id.grid_view);
        // Picking the grid's third child should finish the faces screen at once, with no confirm
        // step.
        tap(grid.getChildAt(2));
        assertTrue(faces.isFinishing());
        returnResult(me, faces);
        String face = "87e9772accb4499815b35644703436b1_thum.png";
        // A preset face keeps the same name for thumb, halfHd and hd, both on the server and in
        // the locally stored user icon.
        waitFor("face", () -> face.equals(profileOnServer(userId).getJSONObject("icon").getString("thumb")));
        JSONObject icon = profileOnServer(userId).getJSONObject("icon");
        assertEquals(face, icon.getString("halfHd"));
        assertEquals(face, icon.getString("hd"));
        assertEquals(face, AppUtils.getUserIcon().getThumb());
        Bitmap offered = BitmapFactory.decodeResource(me.getResources(), R.mipmap.ic_user_3);
        // The expected colour is the centre pixel of the bundled face picture; near only reads its
        // three low bytes, so the alpha mask makes no difference there.
        int faceColour = offered.getPixel(offered.getWidth() / 2, offered.getHeight() / 2) & 0xFFFFFF;
        waitFor("face shown", () -> near(centreColour(row(list, header)), faceColour));
    }

    /** A post's author: counts, follow (sign-in first when signed out), unfollow, and the rows. */
    @Test
    public void anotherUsersProfileFromAPostsAuthor() {
        newAccount("13712340036", "follow36");
        // The page is opened without signing in, so the first follow tap below has to ask for a
        // sign-in.
        profilePage();
        ProfileOtherAct bob = bobFromHisPost();
        // While signed out, the author's row shows both counts as zero.
        assertTrue(texts(bob.findViewById(R.id.list_view)).contains("[Bob][Follow][0][Following][0][Followers]"));
        View follow = bob.findViewById(R.id.btn_attention);
        tap(follow);
        AccSignInAct signIn = open(bob);
        type(signIn, R.id.edit_phoneno, "13712340036");
        type(signIn, R.id.edit_pwd, "follow36");
        tap(signIn.findViewById(R.id.btn_ok));
        waitFor("signed in", signIn::isFinishing);
        closeFinished();
        // This second tap on the same button is delayed by tap until the app's click guard has
        // passed.
        tap(follow);
        waitFor("following", () -> bob.getString(R.string.cancel_attention).equals(((TextView) follow).getText().toString()));
        assertEquals(Boolean.TRUE, call("getAttentionState", AppUtils.getToken(), "userId", 10002));

        bob.finish();
        closeFinished();
        ProfileOtherAct again = bobFromHisPost();
        ListView list = again.findViewById(R.id.list_view);
        // The expected counts come from the server, so the check holds whatever number of follows
        // that account has.
        String counts = "[" + call("getAttentionCount", null, "userId", 10002) + "][Following]["
                + call("getFollowerCount", null, "userId", 10002) + "][Followers]";
        // The reopened profile must show the unfollow label together with the server's counts,
        // proving that both are loaded on open.
        waitFor("counts and state", () -> texts(list).contains("[Bob][Unfollow]" + counts));
        tap(again.findViewById(R.id.btn_attention));
        waitFor("unfollowed", () -> texts(list).contains("[Bob][Follow]"));
        assertEquals(Boolean.FALSE, call("getAttentionState", AppUtils.getToken(), "userId", 10002));

        tap(row(list, again.getString(R.string.she_publish)));
        ProfilePostAct posts = open(again);
        // The extra arguments are passed to the server exactly as given; only the first entry's
        // name is used as the row to wait for.
        String post = first("queryPublishPosts", "name", "userId", 10002, "filterId", 0x40001, "cursor", 262145);
        waitFor("Bob's posts", () -> texts(posts.getWindow().getDecorView()).contains("[" + post + "]"));
        tap(row(list, again.getString(R.string.she_reply)));
        ProfilePostAct replies = open(again);
        // Reply content is stored with HTML tags, so they are removed to match the plain text the
        // list shows.
        String reply = first("getUserReplys", "content", "userId", 10002).replaceAll("<[^>]*>", "");
        waitFor("Bob's replies", () -> texts(replies.getWindow().getDecorView()).contains("[" + reply + "]"));
        tap(row(list, again.getString(R.string.she_collect)));
        ProfilePostAct collected = open(again);
        String favourite = first("queryCollectPosts", "name", "userId", 10002, "cursor", 2031617);
        waitFor("Bob's favourites", () -> texts(collected.getWindow().getDecorView()).contains("[" + favourite + "]"));
        tap(again.findViewById(R.id.lay_follower));
        ProfileFollowAct followers = open(again);
        // Each follow list is one activity whose title tells which list it is.
        assertEquals(again.getString(R.string.she_follower), ((TextView) followers.findViewById(R.id.title)).getText());
        String follower = first("getFollowers", "name", "userId", 10002);
        waitFor("Bob's followers", () -> texts(followers.findViewById(R.id.list_view)).contains("[" + follower + "]"));
        tap(again.findViewById(R.id.lay_attention));
        ProfileFollowAct following = open(again);
        assertEquals(again.getString(R.string.she_attention_user), ((TextView) following.findViewById(R.id.title)).getText());
        String followed = first("getAttentionUsers", "name", "userId", 10002);
        waitFor("whom Bob follows", () -> texts(following.findViewById(R.id.list_view)).contains("[" + followed + "]"));
    }

    /** Whom I follow and who follows me, each row's state from the server, its toggle, its profile. */
    @Test
    public void followListsShowAndToggleEachRowsState() {
        JSONObject me = newAccount("13712340037", "follow37");
        // These calls use the new account's own key, so it follows two users before the app is
        // even opened.
        call("attentionUser", me.getString("key"), "userId", 10002);
        call("attentionUser", me.getString("key"), "userId", 10003);
        // A third user signs in with her own password and follows the new account, so that pair
        // follow each other.
        call("attentionUser", (String) ((JSONObject) call("signIn", null, "phone", "13800000003", "pwd", encrypted("carol123"))).get("key"),
                "userId", me.getIntValue("avatar"));
        ListView page = signedInProfilePage("13712340037", "follow37", "user0037");
        tap(main.get().findViewById(R.id.lay_attention));
        ProfileFollowAct following = open(main.get());
        ListView list = following.findViewById(R.id.list_view);
        // The count of two matches the two follows made above.
        waitFor("whom I follow", () -> rows(list) == 2);
        laidOut(list);
        assertTrue(texts(list), texts(list).contains("[Bob][Unfollow]") && texts(list).contains("[Carol][Unfollow]"));
        tap(row(list, "Bob").findViewById(R.id.item_btn));
        // The row's button turns to Follow without the list being reloaded.
        waitFor("Bob unfollowed", () -> texts(row(list, "Bob")).contains("[Follow]"));
        assertEquals(Boolean.FALSE, call("getAttentionState", AppUtils.getToken(), "userId", 10002));

        following.finish();
        backToMain();
        tap(main.get().findViewById(R.id.lay_follower));
        ProfileFollowAct followers = open(main.get());
        ListView mine = followers.findViewById(R.id.list_view);
        // A follower whom the account also follows is shown as following each other.
        waitFor("Carol's state", () -> texts(mine).contains("[Carol][Following each other]"));
        tap(row(mine, "Carol"));
        ProfileOtherAct carol = open(followers);
        assertTrue(texts(carol.findViewById(R.id.list_view)).contains("[Carol]"));
        // The follow toggle sits in the same row as the tap that opens the profile, so it is
        // reached through item_btn.
        tap(row(mine, "Carol").findViewById(R.id.item_btn));
        waitFor("Carol unfollowed", () -> texts(row(mine, "Carol")).contains("[Follow]"));
        assertEquals(Boolean.FALSE, call("getAttentionState", AppUtils.getToken(), "userId", 10003));

        View button = row(mine, "Carol").findViewById(R.id.item_btn);   // a toggle the server refuses
        // The invalid token makes the server refuse the follow; the test ends without putting the
        // old token back.
        AppUtils.setToken("expired");
        tap(button);
        // After the refusal the button comes back visible and enabled, and its label still says
        // Follow.
        waitFor("button back", () -> button.getVisibility() == View.VISIBLE && button.isEnabled());
        assertEquals("Follow", ((TextView) button).getText().toString());
    }

    /** Follow lists come 30 at a time and post lists 10 at a time; the next page joins at the list's end. */
    @Test
    public void listsLoadTheirNextPageAtTheEnd() {
        JSONObject popular = newAccount("13712340050", "popular50");
        // Thirty-one followers is one more than a first page of 30; %02d gives each follower its
        // own phone number.
        for (int i = 0; i < 31; i++) {
            call("attentionUser", newAccount(String.format("137123401%02d", i), "follower1").getString("key"), "userId", popular.getIntValue("avatar"));
        }
        // Posts 101 to 111 make eleven favourites, one more than a first page of 10.
        for (int post = 101; post <= 111; post++) call("collectPost", popular.getString("key"), "postId", post);
        signedInProfilePage("13712340050", "popular50", "user0050");

        tap(main.get().findViewById(R.id.lay_follower));
        ProfileFollowAct followers = open(main.get());
        ListView list = followers.findViewById(R.id.list_view);
        waitFor("first page", () -> rows(list) == 30);
        // flingToEnd makes the list ask for its next page, which must add just the one remaining
        // row.
        flingToEnd(list);
        waitFor("second page", () -> rows(list) == 31);

        // Fragment index 6 is the profile page, the same one profilePage reads its list from.
        tap(row(find(main.get().getSupportFragmentManager().getFragments().get(6).getView(), ListView.class), main.get().getString(R.string.my_collect)));
        ProfilePostAct collected = open(main.get());
        ListView posts = find(collected.getSupportFragmentManager().getFragments().get(0).getView(), ListView.class);
        waitFor("first page", () -> rows(posts) == 10);
        flingToEnd(posts);
        waitFor("second page", () -> rows(posts) == 11);
    }

    /** My posts in three tabs, my replies, favourites and followed questions; remove, delete, open. */
    @Test
    public void myPostsRepliesFavouritesAndFollowedQuestions() {
        JSONObject me = newAccount("13712340038", "lists038");
        String token = me.getString("key");
        // The post is created through the server on one board, and the my-posts screen has to show
        // it under its tabs.
        call("uploadPictures", token, "boardId", 0x40002, "title", "Ginger kitten needs a lap", "content", "<p>Very cuddly.</p>");
        call("uploadPictureList", token, "postId", 114, "content", "<p>Lovely sunny spot!</p>");
        call("collectPost", token, "postId", 110);
        ListView page = signedInProfilePage("13712340038", "lists038", "user0038");
        String myReplies = main.get().getString(R.string.my_reply);
        String myFavourites = main.get().getString(R.string.my_collect);
        String myQuestions = main.get().getString(R.string.my_attention_ask);

        tap(row(page, main.get().getString(R.string.my_publish)));
        ProfilePostAct published = open(main.get());
        waitFor("my post", () -> texts(published.getWindow().getDecorView()).contains("[Ginger kitten needs a lap]"));
        assertTrue(texts(published.findViewById(R.id.tabLayout)).contains("[Adoption][Lost and found][Moments]"));

        tap(row(page, myReplies));
        ProfilePostAct replies = open(main.get());
        ListView replyList = find(replies.getWindow().getDecorView(), ListView.class);
        waitFor("my reply", () -> texts(replyList).contains("[Lovely sunny spot!]"));
        // Tapping the hide button removes the reply both from the list and from the server, as the
        // empty array shows.
        tap(row(replyList, "Lovely sunny spot!").findViewById(R.id.reply_hide));
        waitFor("reply deleted", () -> rows(replyList) == 0);
        assertEquals("[]", call("getUserReplys", null, "userId", me.getIntValue("avatar")).toString());

        tap(row(page, myFavourites));
        ProfilePostAct favourites = open(main.get());
        ListView favouriteList = find(favourites.getWindow().getDecorView(), ListView.class);
        waitFor("favourite", () -> texts(favouriteList).contains("[Friendly beagle for adoption]"));
        tap(row(favouriteList, "Friendly beagle for adoption").findViewById(R.id.post_hide));
        waitFor("favourite removed", () -> rows(favouriteList) == 0);
        assertEquals("[]", call("queryCollectPosts", null, "userId", me.getIntValue("avatar")).toString());

        tap(row(page, myQuestions));
        ProfilePostAct questions = open(main.get());
        ListView questionList = find(questions.getWindow().getDecorView(), ListView.class);
        waitFor("followed question", () -> texts(questionList).contains("[Mimi found a sunny spot]"));
        tap(row(questionList, "Mimi found a sunny spot"));
        // Tapping a followed question starts the forum detail screen; reading it here also takes
        // it off the started queue.
        assertEquals("com.lorsalix.petlove.view.detail.DetailForumAct", shadowOf(questions).getNextStartedActivity().getComponent().getClassName());
        tap(row(questionList, "Mimi found a sunny spot").findViewById(R.id.post_hide));
        waitFor("question removed", () -> rows(questionList) == 0);
        // laidOut runs before the text check so the list's views match its data after the removal.
        laidOut(questionList);
        assertFalse(texts(questionList).contains("Mimi"));
    }

    /** A delete the server refuses leaves the row's button as it was; a retry deletes. */
    @Test
    public void refusedDeleteCanBeRetried() {
        JSONObject me = newAccount("13712340039", "lists039");
        call("uploadPictureList", me.getString("key"), "postId", 114, "content", "<p>Sunny spot again!</p>");
        call("collectPost", me.getString("key"), "postId", 110);
        ListView page = signedInProfilePage("13712340039", "lists039", "user0039");

        tap(row(page, main.get().getString(R.string.my_reply)));
        ProfilePostAct replies = open(main.get());
        ListView replyList = find(replies.getWindow().getDecorView(), ListView.class);
        waitFor("my reply", () -> texts(replyList).contains("[Sunny spot again!]"));
        // The same refusal and retry is run for the replies list and then for the favourites list
        // below.
        refusedThenRetried(replyList, "Sunny spot again!", R.id.reply_hide);

        tap(row(page, main.get().getString(R.string.my_collect)));
        ProfilePostAct favourites = open(main.get());
        ListView favouriteList = find(favourites.getWindow().getDecorView(), ListView.class);
        waitFor("favourite", () -> texts(favouriteList).contains("[Friendly beagle for adoption]"));
        refusedThenRetried(favouriteList, "Friendly beagle for adoption", R.id.post_hide);
    }

    // ---------------------------------------------------------------- helpers

    private ProfileOtherAct bobFromHisPost() {
        // The community tab holds the list of posts in fragment index 3, which contains the post
        // by Bob.
        tap(main.get().findViewById(R.id.nav_community));
        ListView adopt = find(main.get().getSupportFragmentManager().getFragments().get(3).getView(), ListView.class);
        waitFor("adopt page", () -> texts(adopt).contains("[Friendly beagle for adoption]"));
        // The tap goes to the nearest ancestor with a click listener, since the text view itself
        // may not take clicks.
        tap(clickable(viewWithText(adopt, "Friendly beagle for adoption")));
        // When that click started no screen, the post is opened as a list item click instead.
        if (shadowOf(main.get()).peekNextStartedActivity() == null) {
            View card = row(adopt, "Friendly beagle for adoption");
            adopt.performItemClick(card, adopt.getPositionForView(card), 0);
        }
        Activity post = open(main.get());
        waitFor("post", () -> viewWithText(post.getWindow().getDecorView(), "Bob") != null);
        tap(clickable(viewWithText(post.getWindow().getDecorView(), "Bob")));
        // Tapping Bob's name on the post opens his profile, which is returned as the screen to
        // check.
        return open(post);
    }

    private void refusedThenRetried(ListView list, String text, int button) {
        // The real token is saved so the retry below can use it again.
        String token = AppUtils.getToken();
        AppUtils.setToken("expired");
        tap(row(list, text).findViewById(button));
        String delete = list.getContext().getString(R.string.delete);
        // The row is looked up again on each poll because the list may have rebuilt its views;
        // idleFor lets the refused request finish first.
        waitFor("button back", () -> {
            idleFor(20);
            TextView shown = row(list, text).findViewById(button);
            // The row counts as restored once its button is enabled again and shows the delete
            // label once more.
            return shown.isEnabled() && delete.equals(shown.getText().toString());
        });
        AppUtils.setToken(token);
        tap(row(list, text).findViewById(button));
        waitFor("deleted", () -> rows(list) == 0);
    }

    /** One field of the first entry of a list the stand-in answers. */
    private static String first(String method, String field, Object... args) {
        com.alibaba.fastjson.JSONArray list = (com.alibaba.fastjson.JSONArray) call(method, null, args);
        // The list is asserted to be non-empty so that reading entry 0 cannot fail with an index
        // error.
        assertFalse(method + " is empty", list.isEmpty());
        return list.getJSONObject(0).getString(field);
    }

    private void edit(Activity screen, ListView list, int label, String text) {
        tap(row(list, screen.getString(label)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_text)).setText(text);
        tap(dialog.findViewById(R.id.btn_ok));
    }

    private void choose(Activity screen, ListView list, int label, int choice) {
        tap(row(list, screen.getString(label)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(R.id.radio_group);
        // The radio button is found by its label, so the choice does not depend on the button ids.
        group.check(viewWithText(group, screen.getString(choice)).getId());
        tap(dialog.findViewById(R.id.btn_ok));
    }

    /** Answers the crop chooser as a crop app would: reads the picture it is given, writes 512x512 where asked. */
    private static void crop(ProfileMeAct me) throws Exception {
        // The app wraps the crop request in a chooser, so the crop intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(me).getNextStartedActivity();
        Intent crop = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap source;
        try (InputStream in = me.getContentResolver().openInputStream(crop.getData())) {
            source = BitmapFactory.decodeStream(in);
        }
        // A null bitmap means the Uri the app passed could not be read.
        assertNotNull("the crop app cannot read " + crop.getData(), source);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = me.getContentResolver().openOutputStream(output)) {
            // Whatever the source size, 600x400 or 640x480, the output is 512x512 JPEG at quality
            // 90 and goes where the app asked.
            Bitmap.createScaledBitmap(source, 512, 512, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result goes back to the chooser intent, which is the one the app started; its empty
        // intent means the app must rely on the output Uri.
        shadowOf(me).receiveResult(chooser, Activity.RESULT_OK, new Intent());
    }

    private static Bitmap solid(int width, int height, int colour) {
        // ARGB_8888 keeps the full colour, so eraseColor fills every pixel with the exact value.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** Colours the same but for what JPEG compression moves. */
    private static boolean near(int colour, int rgb) {
        // Shifts 0, 8 and 16 compare blue, green and red and leave alpha out, each allowed up to
        // 12 apart. For example, 0x3A60CC against 0x3366CC differs by 7 and 6, so it passes.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((colour >> shift & 255) - (rgb >> shift & 255)) > 12) return false;
        }
        return true;
    }

    private static int centreColour(View row) {
        ImageView image = row.findViewById(R.id.item_desc);
        // A view that does not yet show a bitmap gives 0, black, which is not near any target
        // colour here, so waitFor keeps polling.
        if (!(image.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel is used because a solid source keeps its colour there after cropping
        // and scaling.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
