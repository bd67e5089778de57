/*
 * Drives the app's post screens under Robolectric against the server reached through the inherited
 * `server`, covering likes, favourites, quick and rich replies, reports, invitations and the
 * feedback screen. Static fixtures create posts, replies and accounts directly on the server
 * through `call`, and each one signs in afresh with an RSA-encrypted password. The UI helpers open
 * screens by deep link, sign in through the app's own screens and read list rows through their
 * adapters. Tests act through views, then confirm the outcome by querying the server. Click
 * throttles read the wall clock, so `pause` sleeps between taps that would otherwise be dropped as
 * double taps.
 */
package com.lorsalix.petlove.view.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.EntranceAct;
import com.lorsalix.petlove.view.MainAct;
import com.lorsalix.petlove.view.board.ProfileBoardFrag;
import com.lorsalix.petlove.view.editor.EditorAsksInviteAct;
import com.lorsalix.petlove.view.setting.SettingFeedbackAct;
import com.lorsalix.petlove.view.setting.account.AccSignInAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/** Taking part: like, collect, reply, report and invite, from the screens the app opens. */
public class TakingPartTest extends AppTest {
    /**
     * Board id for every fixture post; `newPost` also sends it as the post's format.
     */
    static final int DYNAMIC = 0x80001;

    // ---- the stand-in as another user would use it (fixtures)

    static JSONObject call(String method, String token, Object... args) {
        // Builds the argument map from alternating key/value pairs, e.g. call("signIn", null,
        // "phone", p, "pwd", x) gives {phone=p, pwd=x}; an odd count of args throws
        // ArrayIndexOutOfBoundsException at the last key.
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) m.put((String) args[i], args[i + 1]);
        // The token is null for calls made without signing in, as in `token` itself and the
        // reply-list lookup.
        JSONObject r = server.call(method, m, token);
        // Any nonzero code fails the test at once, with the method name and the server's msg in
        // the failure text, so fixtures need no error checks of their own.
        assertEquals(method + ": " + r.getString("msg"), 0, r.getIntValue("code"));
        return r;
    }

    /** A password as the app sends it: RSA with the server's public key, Base64. */
    static String encrypt(String password) {
        try {
            // PKCS#1 v1.5 padding puts the whole password into one RSA block, so its UTF-8 bytes
            // must fit within the key size minus 11 bytes.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The server's key arrives as Base64 of an X.509 SubjectPublicKeyInfo structure, which
            // is the form X509EncodedKeySpec parses.
            c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(server.publicKey()))));
            return Base64.getEncoder().encodeToString(c.doFinal(password.getBytes("UTF-8")));
        } catch (Exception e) {
            // Checked crypto and encoding exceptions become an unchecked failure, so callers,
            // including waitFor lambdas, need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static String token(String phone, String password) {
        // Signs in on every call and returns data.key, the token that later calls pass; nothing is
        // cached, so each fixture call costs an extra sign-in.
        return call("signIn", null, "phone", phone, "pwd", encrypt(password)).getJSONObject("data").getString("key");
    }

    static final String ALICE = "13800000001", BOB = "13800000002", CAROL = "13800000003", DAVE = "13800000004";
    /**
     * Map.of rejects duplicate keys, so the four phones must stay distinct; an unknown phone gets
     * a null password from this map.
     */
    static final Map<String, String> PWD = Map.of(ALICE, "alice123", BOB, "bob12345", CAROL, "carol123", DAVE, "dave1234");

    static String token(String phone) {
        return token(phone, PWD.get(phone));
    }

    static int newPost(String phone, int board, String title) {
        // Returns the new post's id from data.id; the content wraps the title in the same div/h8
        // markup the replies use, and the summary is empty.
        return call("uploadPictures", token(phone), "boardId", board, "title", title, "summary", "",
                "content", "<div><h8>" + title + "</h8></div>", "format", board).getJSONObject("data").getIntValue("id");
    }

    static int newReply(String phone, int post, int parent, String text) {
        // Passes reply type 1. The tests pass -1 as parent for a reply to the post itself and a
        // reply's id to answer that reply.
        return newReply(phone, post, parent, 1, text);
    }

    /** type 2 is an answer: its screen offers like, collect and the menu. */
    static int newReply(String phone, int post, int parent, int type, String text) {
        // Returns the new reply's id from data.id, the id that calls such as deleteReply take.
        return call("uploadPictureList", token(phone), "postId", post, "replyId", parent, "replyType", type,
                "content", "<div><h8>" + text + "</h8></div>").getJSONObject("data").getIntValue("id");
    }

    static boolean serverSays(String method, String phone, String key, int id) {
        // For state queries whose data is a boolean, such as queryPostSupportState; the user's
        // token is needed because the answer is per user.
        return call(method, token(phone), key, id).getBooleanValue("data");
    }

    // ---- the app

    /** Opens a post the way a link into the app does: EntranceAct, DetailEntranceAct, then the post screen. */
    <T extends Activity> T openPost(int postId) {
        // Started activities are one list for the whole app: drop what earlier screens started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The link carries type=1 and the post id, which EntranceAct routes on.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("petlove://detail?type=1&id=" + postId));
        // Checked before starting, because the two paths below start the router differently.
        boolean granted = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        // Storage already granted: EntranceAct goes on by itself (AppTest.launch would then open it twice).
        Activity router = granted ? next(Robolectric.buildActivity(EntranceAct.class, link).setup().get()) : launch(link);
        // The router starts the post screen asynchronously, so the test waits until a started
        // activity is queued before `next` takes it.
        waitFor("post " + postId, () -> shadowOf(router).peekNextStartedActivity() != null);
        return next(router);
    }

    /** Starts the app (up to its splash screen) and signs in through AccSignInAct. */
    void signedIn(String phone) {
        // Starting from MAIN gives `signIn` the app's own screens to act on; a non-positive result
        // stops the test here.
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue("signed in as " + phone, signIn(phone, PWD.get(phone)) > 0);
        idleFor(0); // lets the sign-in screen take its loading dialog down
    }

    /** Signs in on the sign-in screen the app itself opened. */
    static void signInOn(AccSignInAct act, String phone) {
        ((EditText) act.findViewById(R.id.edit_phoneno)).setText(phone);
        ((EditText) act.findViewById(R.id.edit_pwd)).setText(PWD.get(phone));
        // Submits the form; the wait below treats the sign-in screen finishing as a completed
        // sign-in.
        act.findViewById(R.id.btn_ok).performClick();
        waitFor("sign-in", act::isFinishing);
        idleFor(0);
    }

    static void pause() {
        try {
            // The sleep is 1100 ms, just over one second.
            Thread.sleep(1100); // the click throttles use wall-clock time
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply texts the post screen's list shows, in order. */
    static List<String> replyTexts(Activity act) {
        List<String> texts = new ArrayList<>();
        // Rows with no reply_text view are skipped, so the list holds reply texts only.
        for (View row : rows(act)) {
            TextView t = row.findViewById(R.id.reply_text);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    static List<View> rows(Activity act) {
        ListView list = act.findViewById(R.id.list_view);
        List<View> rows = new ArrayList<>();
        // Builds each row fresh through the adapter with no recycled view, so rows need no layout;
        // a missing adapter gives an empty list. Clicking such a row runs the listeners the
        // adapter attached while building it.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static View rowShowing(Activity act, String text) {
        for (View row : rows(act)) {
            TextView t = row.findViewById(R.id.reply_text);
            // Compares the whole text exactly; the first matching row wins.
            if (t != null && t.getText().toString().equals(text)) return row;
        }
        // Fails the test instead of returning null, unlike `userRow`.
        throw new AssertionError("no row shows " + text);
    }

    static EditText quickReplyBox() {
        // The quick-reply box lives in the most recent popup window the app showed, so a reply row
        // must have been tapped first.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.et1);
    }

    /** Writes into the feedback screen and taps its send item, as on the toolbar. */
    static void sendFeedback(SettingFeedbackAct feedback, String text) {
        ((EditText) feedback.findViewById(R.id.editText)).setText(text);
        Toolbar toolbar = feedback.findViewById(R.id.toolbar);
        // Calls the activity's menu handler directly with the toolbar's send item rather than
        // clicking a view.
        feedback.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menuItem1));
        // The feedback screen finishes itself once the send completes, which is what ends the
        // wait.
        waitFor("the feedback sent", feedback::isFinishing);
    }

    /** The row of a user list that shows the given name. */
    static View userRow(Activity act, int listId, String name) {
        ListView list = act.findViewById(listId);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.item_name);
            if (t != null && t.getText().toString().equals(name)) return row;
        }
        // Returns null when no row matches, so callers can poll it inside waitFor.
        return null;
    }

    static int replyId(Activity act, String text) {
        // Looks the id up without a token among the first 50 replies, matching by substring
        // because the stored content wraps the text in markup.
        JSONArray replies = call("getPostReplyList", null, "postId", ((DetailBaseAct) act).post.id, "count", 50).getJSONArray("data");
        for (int i = 0; i < replies.size(); i++)
            if (replies.getJSONObject(i).getString("content").contains(text)) return replies.getJSONObject(i).getIntValue("id");
        throw new AssertionError("no reply " + text);
    }

    static String emptyTips(Activity invite) {
        // Gives null when the contentExist section has no empty_tips view.
        TextView tips = invite.findViewById(R.id.contentExist).findViewById(R.id.empty_tips);
        return tips == null ? null : tips.getText().toString();
    }

    static List<String> invited(String inviter, int inviterId, int postId) {
        List<String> names = new ArrayList<>();
        // Needs the inviter's token; the names come in the server's order.
        JSONArray users = call("getPostSendInviteUsers", token(inviter), "userId", inviterId, "postId", postId).getJSONArray("data");
        for (int i = 0; i < users.size(); i++) names.add(users.getJSONObject(i).getString("name"));
        return names;
    }

    static List<Object> lastReport(String... keys) {
        // Reads the newest report the server recorded; with none recorded, get(-1) throws
        // IndexOutOfBoundsException.
        Map<String, Object> report = server.reports().get(server.reports().size() - 1);
        List<Object> values = new ArrayList<>();
        // Values follow the order of the keys, with null for any key the report lacks.
        for (String k : keys) values.add(report.get(k));
        return values;
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void likeAPostFromItsScreen() {
        int postId = newPost(CAROL, DYNAMIC, "Like me");
        DetailForumAct detail = openPost(postId);
        View like = detail.findViewById(R.id.itemSupport);
        // A fresh post starts with zero likes.
        assertEquals("0", text(detail, R.id.textSupport));

        like.performClick();                       // signed out: the code's own sign-in step
        // The signed-out tap opened AccSignInAct; after BOB signs in there, the test is back on
        // the same post screen.
        signInOn(next(detail), BOB);
        // Waits out the click throttle so the second tap is not dropped.
        pause();
        like.performClick();
        // The count updates on screen at once, and the button disables so the post cannot be liked
        // again from here.
        assertEquals("1", text(detail, R.id.textSupport));
        assertFalse(like.isEnabled());
        waitFor("the like on the server", () -> serverSays("queryPostSupportState", BOB, "postId", postId));

        // A new screen for the same post must learn the liked state from the server: the wait
        // below passes once its like button has disabled itself.
        DetailForumAct again = openPost(postId);
        waitFor("liked state from the server", () -> !again.findViewById(R.id.itemSupport).isEnabled());
        assertEquals("1", text(again, R.id.textSupport));
    }

    @Test
    public void collectAndUncollectAPost() {
        int postId = newPost(CAROL, DYNAMIC, "Keep me");
        signedIn(DAVE);
        DetailForumAct detail = openPost(postId);
        pause();                                   // lets the collect state query answer
        idleFor(0);

        detail.findViewById(R.id.itemCollect).performClick();
        // Each tap toggles the favourite; the toast tells which way it went and the server query
        // confirms it.
        waitFor("collected", () -> "Added to favourites".equals(lastToast()));
        assertTrue(serverSays("queryPostCollectState", DAVE, "postId", postId));

        pause();
        detail.findViewById(R.id.itemCollect).performClick();
        waitFor("uncollected", () -> "Removed from favourites".equals(lastToast()));
        assertFalse(serverSays("queryPostCollectState", DAVE, "postId", postId));
    }

    @Test
    public void replyQuicklyAndThroughTheEditor() {
        int postId = newPost(CAROL, DYNAMIC, "Walk together?");
        // Two replies exist beforehand, the second nested under the first, so the list starts with
        // two rows.
        int first = newReply(BOB, postId, -1, "Sunday works");
        newReply(ALICE, postId, first, "Saturday is better");
        signedIn(DAVE);
        DetailForumAct detail = openPost(postId);
        waitFor("replies", () -> replyTexts(detail).size() == 2);

        rowShowing(detail, "Saturday is better").performClick();   // quick reply to that reply
        quickReplyBox().setText("Count me in");
        // iv1 is the send button in the same popup as the box.
        quickReplyBox().getRootView().findViewById(R.id.iv1).performClick();
        waitFor("the quick reply in the list", () -> replyTexts(detail).contains("Count me in"));
        assertEquals("Reply sent", lastToast());

        detail.findViewById(R.id.itemReply).performClick();          // rich reply to the post
        // The reply item opens the rich editor; et2 is its content view and menuItem2 sends.
        Activity editor = next(detail);
        find(editor.findViewById(R.id.et2), EditText.class).setText("I will bring the ball");
        shadowOf(editor).clickMenuItem(R.id.menuItem2);
        waitFor("the rich reply in the list", () -> replyTexts(detail).contains("I will bring the ball"));
        // The two fixture replies plus the quick reply and the rich reply.
        assertEquals(4, replyTexts(detail).size());
    }

    @Test
    public void reportAPost() {
        int postId = newPost(DAVE, DYNAMIC, "Buy cheap pills");
        signedIn(BOB);
        DetailForumAct detail = openPost(postId);
        // On a forum post, menuItem2 opens the feedback screen in report mode.
        shadowOf(detail).clickMenuItem(R.id.menuItem2);
        SettingFeedbackAct feedback = next(detail);
        assertEquals("Report", text(feedback, R.id.title));

        sendFeedback(feedback, "Advertising");
        // Reports a post with reportedType 1 and type 1; the screen appends "postid is <id>" to
        // what was typed, e.g. "Advertising postid is 57" for post 57.
        assertEquals(List.of(postId, 1, 1, "Advertising postid is " + postId), lastReport("reportedId", "reportedType", "type", "content"));
        // Hands the feedback screen's result back to the post screen, which is what makes it show
        // its toast.
        shadowOf(detail).receiveResult(feedback.getIntent(), shadowOf(feedback).getResultCode(), null);
        assertEquals("Report sent", lastToast());
    }

    @Test
    public void inviteUsersToAnswerAQuestion() {
        int postId = newPost(ALICE, DYNAMIC, "Which food for an old cat?");
        EditorAsksInviteAct invite = inviteScreen(postId);
        // A new question has no invitees, so the invited list shows its empty tips.
        waitFor("the empty invited list", () -> "No one invited yet".equals(emptyTips(invite)));

        ((EditText) invite.findViewById(R.id.searchEdit)).setText("Bob");
        // Advances 500 ms so that delayed search work can run before the list is polled.
        idleFor(500);
        waitFor("Bob found", () -> userRow(invite, R.id.listView, "Bob") != null);
        TextView button = userRow(invite, R.id.listView, "Bob").findViewById(R.id.item_btn);
        assertEquals("Invite", button.getText().toString());
        button.performClick();
        // The button flips to Invited once the invite goes through; the server's list then holds
        // only Bob.
        waitFor("Bob invited", () -> "Invited".equals(button.getText().toString()));
        assertEquals(List.of("Bob"), invited(ALICE, 10001, postId));

        invite.onBackPressed();                                      // back to the invited list
        // The button on an invited row cancels that invitation, which removes the row.
        userRow(invite, R.id.listViewExist, "Bob").findViewById(R.id.item_btn).performClick();
        waitFor("invitation cancelled", () -> userRow(invite, R.id.listViewExist, "Bob") == null);
        waitFor("the empty invited list again", () -> "No one invited yet".equals(emptyTips(invite)));
        assertEquals(List.of(), invited(ALICE, 10001, postId));
    }
    // ---- the rules these rest on

    @Test
    public void quickReplyChecksWhoAndWhat() {
        int postId = newPost(CAROL, DYNAMIC, "Quiet hours?");
        int first = newReply(BOB, postId, -1, "Ten to six");
        newReply(ALICE, postId, first, "Too early");
        DetailForumAct detail = openPost(postId);
        waitFor("replies", () -> replyTexts(detail).size() == 2);

        rowShowing(detail, "Too early").performClick();            // signed out: sign-in, no reply box
        // Signed out, the tap leads to sign-in and no popup has been shown at all.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        signInOn(next(detail), DAVE);

        rowShowing(detail, "Too early").performClick();
        View send = quickReplyBox().getRootView().findViewById(R.id.iv1);
        // Counts toasts first, so the empty send can be shown to raise exactly one.
        int toasts = ShadowToast.shownToastCount();
        send.performClick();                                         // empty: one message, nothing sent
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Please enter some content", lastToast());

        quickReplyBox().setText("x".repeat(301));                   // the length limit
        // The box cuts input to 300 characters and warns, instead of refusing the whole text.
        assertEquals(300, quickReplyBox().getText().length());
        assertEquals("A reply can have at most 300 characters", lastToast());

        // Waits out the throttle after the empty send just made.
        pause();
        quickReplyBox().setText("buy spam-banned pills");            // server code 4056
        send.performClick();
        waitFor("the illegal-content message", () -> "The text contains words that are not allowed".equals(lastToast()));
        // The refused reply was not stored: the count is still the two fixture replies.
        assertEquals(2, call("fetchPostReplyCount", null, "postId", postId).getIntValue("data"));
    }

    @Test
    public void likeStateComesBackFromTheServer() {
        int postId = newPost(CAROL, DYNAMIC, "Best toy?");
        // Type 2 replies are answers, whose own screen carries a like button.
        newReply(ALICE, postId, -1, 2, "A cardboard box");
        int gone = newReply(DAVE, postId, -1, 2, "A laser pointer");
        signedIn(BOB);
        DetailForumAct detail = openPost(postId);
        waitFor("replies", () -> replyTexts(detail).size() == 2);

        // Tapping an answer opens DetailReplySubAct instead of the quick-reply box.
        rowShowing(detail, "A cardboard box").performClick();
        DetailReplySubAct answer = next(detail);
        pause();                                                     // lets its like state query answer
        idleFor(0);
        answer.findViewById(R.id.itemSupport).performClick();
        assertEquals("1", text(answer, R.id.textSupport));
        // Confirms on the server, finding the answer's id by its text through `replyId`.
        waitFor("the like on the server", () -> call("getReplyInfo", null, "replyId", replyId(detail, "A cardboard box"))
                .getJSONObject("data").getIntValue("supportCount") == 1);

        rowShowing(detail, "A cardboard box").performClick();      // reopened: liked, as the server says
        DetailReplySubAct again = next(detail);
        waitFor("liked state", () -> !again.findViewById(R.id.itemSupport).isEnabled());

        call("deleteReply", token(DAVE), "replyId", gone);           // its state query now fails
        rowShowing(detail, "A laser pointer").performClick();
        DetailReplySubAct deleted = next(detail);
        pause();
        idleFor(0);
        assertTrue("a reply whose state is unknown is not shown liked", deleted.findViewById(R.id.itemSupport).isEnabled());
    }

    @Test
    public void inviteStopsAtFifteen() {
        int postId = newPost(ALICE, DYNAMIC, "Who knows ferrets?");
        // Sixteen new users with the first 15 already invited, so the invited list is full.
        String prefix = sixteenUsers(postId, 15);
        EditorAsksInviteAct invite = inviteScreen(postId);
        waitFor("15 invited", () -> rows((ListView) invite.findViewById(R.id.listViewExist)) == 15);

        // The 16th phone ends in 25, and the test expects the server to name users "user" plus the
        // phone's last four digits: prefix 139100042 gives phone 13910004225 and name user4225.
        String phone = prefix + "25", sixteenth = "user" + phone.substring(phone.length() - 4);
        ((EditText) invite.findViewById(R.id.searchEdit)).setText(phone);
        idleFor(500);
        waitFor("the 16th user found", () -> userRow(invite, R.id.listView, sixteenth) != null);
        userRow(invite, R.id.listView, sixteenth).findViewById(R.id.item_btn).performClick();
        // The app refuses with a toast, and the server still holds 15 invitations.
        assertEquals("You can invite at most 15 users", lastToast());
        assertEquals(15, invited(ALICE, 10001, postId).size());
    }

    @Test
    public void inviteScreenStaysWhenItsSearchFieldLosesFocus() {
        int postId = newPost(ALICE, DYNAMIC, "Which brush for a long coat?");
        EditorAsksInviteAct invite = inviteScreen(postId);
        waitFor("the empty invited list", () -> "No one invited yet".equals(emptyTips(invite)));

        EditText search = invite.findViewById(R.id.searchEdit);
        assertTrue(search.requestFocus());
        search.clearFocus();                                         // focus moves on before anything is typed
        // The screen stays open and keeps showing the invited list.
        assertFalse(invite.isFinishing());
        assertEquals(View.VISIBLE, invite.findViewById(R.id.contentExist).getVisibility());
    }

    @Test
    public void twoInvitesTappedBackToBackStopAtFifteen() {
        int postId = newPost(ALICE, DYNAMIC, "Who knows rabbits?");
        // Fourteen invited leaves room for exactly one more.
        String prefix = sixteenUsers(postId, 14);
        EditorAsksInviteAct invite = inviteScreen(postId);
        waitFor("14 invited", () -> rows((ListView) invite.findViewById(R.id.listViewExist)) == 14);

        // The two uninvited users have phones ending in 24 and 25: with prefix 139100042 the tail
        // is 42, so a is user4224 and b is user4225; searching prefix + "2" matches the phones
        // ending 20 to 25.
        String tail = prefix.substring(prefix.length() - 2), a = "user" + tail + "24", b = "user" + tail + "25";
        ((EditText) invite.findViewById(R.id.searchEdit)).setText(prefix + "2");
        idleFor(500);
        waitFor("both users found", () -> userRow(invite, R.id.listView, a) != null && userRow(invite, R.id.listView, b) != null);
        userRow(invite, R.id.listView, a).findViewById(R.id.item_btn).performClick();
        // Tapped back to back with no wait: the second invite is refused and the invited list
        // settles at 15.
        userRow(invite, R.id.listView, b).findViewById(R.id.item_btn).performClick();
        assertEquals("You can invite at most 15 users", lastToast());
        waitFor("15 invited", () -> rows((ListView) invite.findViewById(R.id.listViewExist)) == 15);
        assertEquals(15, invited(ALICE, 10001, postId).size());
    }

    @Test
    public void feedbackScreenKnowsWhoOpenedIt() {
        Activity article = openPost(101);                            // a news article: "Report an error"
        shadowOf(article).clickMenuItem(R.id.menuItem2);
        SettingFeedbackAct error = next(article);
        assertEquals("Report an error", text(error, R.id.title));
        sendFeedback(error, "Wrong date");
        // An article report has reportedType 1 and type 2, where a post report has type 1.
        assertEquals(List.of(101, 1, 2), lastReport("reportedId", "reportedType", "type"));

        MainAct main = startApp();                                   // the profile page's feedback row
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_profile);
        idleFor(0);
        // Finds the profile fragment among the main screen's fragments; get() fails if none is
        // attached.
        ListView rows = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProfileBoardFrag)
                .findFirst().get().getView().findViewById(R.id.list_view);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView name = row.findViewById(R.id.item_name);
            // Clicks every row named Feedback; rows built through the adapter are clickable
            // without layout.
            if (name != null && name.getText().toString().equals("Feedback")) row.performClick();
        }
        SettingFeedbackAct feedback = next(main);
        assertEquals("Feedback", text(feedback, R.id.title));
        sendFeedback(feedback, "Lovely app");
        // Feedback from the profile targets no item: reportedId 0, reportedType 3, type 3.
        assertEquals(List.of(0, 3, 3), lastReport("reportedId", "reportedType", "type"));
    }

    /** Alice's invite screen for her question postId. */
    private EditorAsksInviteAct inviteScreen(int postId) {
        // ALICE is signed in before the post opens, and every call to this helper passes a post
        // she created.
        signedIn(ALICE);
        DetailForumAct detail = openPost(postId);
        // menuItemInvite opens the invite screen for the open post.
        shadowOf(detail).clickMenuItem(R.id.menuItemInvite);
        return next(detail);
    }

    /** Sixteen new users, phones prefix + 10 .. prefix + 25; Alice invites the first {@code invited} to postId. Returns the prefix. */
    private String sixteenUsers(int postId, int invited) {
        String alice = token(ALICE);
        // The prefix varies between runs so that registrations do not collide: "139" plus a number
        // from 100000 to 199999 when nanoTime is non-negative, e.g. 139100042. The phones then run
        // from prefix + "10" to prefix + "25", 11 digits each.
        String prefix = "139" + (System.nanoTime() % 100000 + 100000);
        for (int i = 0; i < 16; i++) {
            String phone = prefix + (10 + i);
            call("sendIdentifyingCode", null, "phone", phone);
            // Registration needs the verification code the server issued for that phone, read back
            // through server.lastCode.
            call("registerAccount", null, "phone", phone, "code", server.lastCode(phone), "pwd", encrypt("secret1"));
            // Invites the first userId that searching the phone returns; i < invited covers the
            // first `invited` phones, counting up from the one ending in 10.
            if (i < invited) call("sendInviteAnswer", alice, "userId", call("searchUsers", null, "keyword", phone)
                    .getJSONArray("data").getJSONObject(0).getIntValue("userId"), "postId", postId);
        }
        return prefix;
    }
}
