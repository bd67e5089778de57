/*
 * Tests the profile page, fragment 6 of MainAct, with ProfileTestBase helpers. Signed out, the
 * page lists its labelled rows, and a row that needs an account leads to sign-in. After sign-in
 * the header shows the user's name and the counts the server reports for user 10002. Each row then
 * starts its own screen, and the followed-questions screen shows either the first followed post or
 * the empty tip. startedBy taps a labelled row and reports the short class name of the activity
 * started.
 */
package com.lorsalix.petlove.view.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.MainAct;
import com.lorsalix.petlove.view.profile.ProfilePostAct;
import com.lorsalix.petlove.view.profile.ProfileTestBase;
import com.lorsalix.petlove.view.setting.account.AccSignInAct;

import org.junit.Test;

public class ProfileBoardFragTest extends ProfileTestBase {

    /** The profile page's rows, signed out and signed in, each leading to its screen. */
    @Test
    public void profilePageRowsLeadToTheirScreens() {
        ListView page = profilePage();
        MainAct act = main.get();
        // The rows' texts are bracketed and joined; empty brackets and "›" arrows are dropped, so
        // only the labels and their order are compared.
        assertTrue(texts(page), texts(page).replace("[]", "").replace("[›]", "").contains("[Sign in]"
                + "[My posts][My replies][My favourites][Questions I follow][My topics][Drafts]"
                + "[Settings][Feedback][Check for updates][About]"));
        assertEquals(".view.setting.SettingAct", startedBy(R.string.setting));

        // Tapped while signed out, this row opens AccSignInAct instead of its own screen.
        tap(row(page, act.getString(R.string.my_attention_ask)));
        AccSignInAct signIn = open(act);
        type(signIn, R.id.edit_phoneno, "13800000002");
        type(signIn, R.id.edit_pwd, "bob12345");
        tap(signIn.findViewById(R.id.btn_ok));
        waitFor("signed in", signIn::isFinishing);
        backToMain();
        // The expected counts are fetched from the server, so the header check follows whatever
        // the server holds.
        String counts = "[" + call("getAttentionCount", null, "userId", 10002) + "][Following]["
                + call("getFollowerCount", null, "userId", 10002) + "][Followers]";
        waitFor("header", () -> texts(page).contains("[Bob][View profile]" + counts));

        for (int label : new int[] {R.string.my_publish, R.string.my_reply, R.string.my_collect}) {
            assertEquals(".view.profile.ProfilePostAct", startedBy(label));
        }
        assertEquals(".view.editor.EditorRichDraftAct", startedBy(R.string.draft_box));
        assertEquals(".view.setting.SettingAct", startedBy(R.string.setting));
        assertEquals(".view.setting.SettingFeedbackAct", startedBy(R.string.feedback));
        assertEquals(".view.setting.SettingAboutAct", startedBy(R.string.about));
        // This row starts no activity, so it is checked through the server's getUpdateInfo call
        // counter.
        int checks = server.calls("getUpdateInfo");
        tap(row(page, act.getString(R.string.check_update)));
        waitFor("update check", () -> server.calls("getUpdateInfo") > checks);
        tap(row(page, "Bob"));
        assertEquals(".view.profile.ProfileMeAct", shadowOf(act).getNextStartedActivity().getComponent().getShortClassName());

        tap(row(page, act.getString(R.string.my_attention_ask)));
        ProfilePostAct questions = open(act);
        assertEquals(act.getString(R.string.my_attention_ask), ((TextView) questions.findViewById(R.id.title)).getText().toString());
        ListView list = find(questions.getWindow().getDecorView(), ListView.class);
        View content = questions.findViewById(R.id.content);
        // Asks the server for the followed posts directly; an empty answer means the screen must
        // show the empty tip, otherwise it must show the first post's title.
        JSONArray followed = (JSONArray) call("getAttentionPosts", null, "userId", 10002, "filterId", 0x80001, "cursor", 2031617);
        if (followed.isEmpty()) {
            waitFor("no followed questions", () -> texts(content).contains("[" + act.getString(R.string.profile_widget_emptyTips4AttentionPost) + "]"));
        } else {
            waitFor("followed questions", () -> texts(list).contains("[" + followed.getJSONObject(0).getString("name") + "]"));
        }
    }

    private String startedBy(int label) {
        // Short class names start with "." because they are relative to the package.
        tap(row(find(main.get().getSupportFragmentManager().getFragments().get(6).getView(), ListView.class), main.get().getString(label)));
        return shadowOf(main.get()).getNextStartedActivity().getComponent().getShortClassName();
    }
}
