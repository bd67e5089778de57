package com.lorsalix.petlove.view.setting.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.profile.ProfileTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

public class AccountTest extends ProfileTestBase {

    /** The profile page's header leads to sign-in; the checks answer with the code's messages. */
    @Test
    public void signInFromTheProfilePage() {
        ListView page = profilePage();
        // The profile header shows the not-signed-in text while no one is signed in, and tapping
        // it opens AccSignInAct.
        tap(row(page, main.get().getString(R.string.profile_widget_notSignIn)));
        AccSignInAct in = open(main.get());
        View ok = in.findViewById(R.id.btn_ok);

        // An empty phone and then a missing password are refused on the device, so their toasts
        // are there at once with no waiting.
        tap(ok);
        assertEquals(in.getString(R.string.username_is_empty), lastToast());
        type(in, R.id.edit_phoneno, "13800000001");
        tap(ok);
        assertEquals(in.getString(R.string.pwd_input_error), lastToast());
        type(in, R.id.edit_phoneno, "13899999999");
        type(in, R.id.edit_pwd, "alice123");
        tap(ok);
        // Besides the toast, the wait also needs the button enabled again, or the next tap could
        // fall on a disabled button.
        waitFor("unknown account", () -> "no such account".equals(lastToast()) && ok.isEnabled());
        type(in, R.id.edit_phoneno, "13800000001");
        type(in, R.id.edit_pwd, "alice124");
        tap(ok);
        waitFor("wrong password", () -> "wrong password".equals(lastToast()) && ok.isEnabled());
        // The two refused attempts must leave no token behind.
        assertNull(AppUtils.getToken());

        type(in, R.id.edit_pwd, "alice123");
        tap(ok);
        waitFor("signed in", in::isFinishing);
        assertEquals(in.getString(R.string.login_success), lastToast());
        assertEquals(10001, AppUtils.getUserId());
        // The stored account shows only the first three and last four digits of the phone.
        assertEquals("138****0001", AppUtils.getAccount());
        backToMain();
        int following = (Integer) call("getAttentionCount", null, "userId", 10001);
        int followers = (Integer) call("getFollowerCount", null, "userId", 10001);
        waitFor("header", () -> texts(page).contains("[Alice]"));
        // Passing texts(page) as the message shows the whole header in the failure report.
        assertTrue(texts(page), texts(page).contains("[" + following + "][Following][" + followers + "][Followers]"));
    }

    /** A new account with the code the stand-in sent, then a new password; both sign in at once. */
    @Test
    public void signUpAndResetPasswordSignInAutomatically() {
        ListView page = profilePage();
        tap(row(page, main.get().getString(R.string.profile_widget_notSignIn)));
        AccSignInAct in = open(main.get());
        tap(in.findViewById(R.id.text_register));
        AccSignUpAct up = open(in);
        assertEquals(up.getString(R.string.register), ((TextView) up.findViewById(R.id.title)).getText().toString());
        String phone = "13712340033";
        type(up, R.id.edit_phoneno, phone);
        tap(up.findViewById(R.id.text_getcode));
        waitFor("code", () -> up.getString(R.string.send_identifying_code_success).equals(lastToast()));
        type(up, R.id.edit_code, server.lastCode(phone));
        type(up, R.id.edit_pwd, "puppy2024");
        tap(up.findViewById(R.id.btn_ok));
        waitFor("registered", up::isFinishing);
        assertEquals(up.getString(R.string.registe_success), lastToast());
        returnResult(in, up);
        waitFor("signed in", in::isFinishing);
        int userId = AppUtils.getUserId();
        // The expected name, user0033, carries the last four digits of the phone that was
        // registered.
        assertEquals("user0033", profileOnServer(userId).getString("name"));
        backToMain();
        waitFor("header", () -> texts(page).contains("[user0033]"));

        // A fresh sign-in screen built directly, not through the profile page, starts the reset
        // flow.
        AccSignInAct again = Robolectric.buildActivity(AccSignInAct.class).setup().get();
        tap(again.findViewById(R.id.text_resetPwd));
        AccSignUpAct reset = open(again);
        assertEquals(reset.getString(R.string.reset_pwd), ((TextView) reset.findViewById(R.id.title)).getText().toString());
        type(reset, R.id.edit_phoneno, phone);
        tap(reset.findViewById(R.id.text_getcode));
        waitFor("code", () -> server.lastCode(phone) != null);
        type(reset, R.id.edit_code, server.lastCode(phone));
        type(reset, R.id.edit_pwd, "kitten2025");
        tap(reset.findViewById(R.id.btn_ok));
        waitFor("reset", reset::isFinishing);
        assertEquals(reset.getString(R.string.reset_success), lastToast());
        // The token from before the reset is kept so the test can show that signing in with the
        // new password gave a different token for the same user.
        String token = AppUtils.getToken();
        returnResult(again, reset);
        waitFor("signed in with the new password", again::isFinishing);
        assertNotEquals(token, AppUtils.getToken());
        assertEquals(userId, AppUtils.getUserId());
    }

    /** The reset screen keeps its mode when Android recreates it, as on turning the phone. */
    @Test
    public void resetScreenSurvivesRecreation() {
        profilePage();
        AccSignInAct in = Robolectric.buildActivity(AccSignInAct.class).setup().get();
        tap(in.findViewById(R.id.text_resetPwd));
        // The reset screen is built from the very intent the sign-in screen started, so recreate()
        // has to restore the reset mode from that intent or saved state.
        ActivityController<AccSignUpAct> reset = Robolectric.buildActivity(AccSignUpAct.class, shadowOf(in).getNextStartedActivity()).setup();
        reset.recreate();
        assertEquals(reset.get().getString(R.string.reset_pwd), ((TextView) reset.get().findViewById(R.id.title)).getText().toString());
    }

    /** The sign-up checks in their order: password, code, phone; then the stand-in's answer to a wrong code. */
    @Test
    public void signUpChecksPasswordCodeAndPhone() {
        profilePage();
        AccSignInAct in = Robolectric.buildActivity(AccSignInAct.class).setup().get();
        tap(in.findViewById(R.id.text_register));
        AccSignUpAct up = open(in);
        View ok = up.findViewById(R.id.btn_ok);
        type(up, R.id.edit_phoneno, "13712340035");
        // Seven characters in the password fail first even though the code and phone are filled
        // in, which fixes the order of the checks.
        type(up, R.id.edit_code, "000000");
        type(up, R.id.edit_pwd, "seven77");
        tap(ok);
        assertEquals(up.getString(R.string.pwd_input_error), lastToast());
        type(up, R.id.edit_pwd, "eight888");
        // A blank code fails once the password has eight characters.
        type(up, R.id.edit_code, " ");
        tap(ok);
        assertEquals(up.getString(R.string.code_input_error), lastToast());
        type(up, R.id.edit_code, "000000");
        // A ten-digit number starting with 2 fails the phone format, both for sign-up and for
        // asking for a code.
        type(up, R.id.edit_phoneno, "2390000003");
        tap(ok);
        assertEquals(up.getString(R.string.phoneno_format_invalid), lastToast());
        tap(up.findViewById(R.id.text_getcode));
        assertEquals(up.getString(R.string.phoneno_format_invalid), lastToast());
        type(up, R.id.edit_phoneno, "13712340035");
        tap(ok);
        waitFor("wrong code", () -> "wrong or expired verification code".equals(lastToast()));
        assertFalse(up.isFinishing());
    }

    /** The password leaves encrypted with the server's key, fetched first when the app has none. */
    @Test
    public void passwordTravelsEncryptedWithTheServersKey() throws Exception {
        profilePage();
        // The test waits until the app holds the server's key, so the swap below replaces that key
        // and is not overwritten by a later fetch.
        waitFor("the server's key", () -> PostApi.rsaPublicKey != null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PostApi.setServerPublicKey((RSAPublicKey) generator.generateKeyPair().getPublic());
        AccSignInAct in = Robolectric.buildActivity(AccSignInAct.class).setup().get();
        type(in, R.id.edit_phoneno, "13800000003");
        type(in, R.id.edit_pwd, "carol123");
        tap(in.findViewById(R.id.btn_ok));
        waitFor("refused", () -> "password is not encrypted with the server key".equals(lastToast()));
        assertNull(AppUtils.getToken());

        // Clearing the key makes the app fetch the server's real key again before the next
        // sign-in, which then succeeds as user 10003.
        PostApi.setServerPublicKey(null);
        AccSignInAct again = Robolectric.buildActivity(AccSignInAct.class).setup().get();
        type(again, R.id.edit_phoneno, "13800000003");
        type(again, R.id.edit_pwd, "carol123");
        tap(again.findViewById(R.id.btn_ok));
        waitFor("signed in", again::isFinishing);
        assertEquals(10003, AppUtils.getUserId());
    }

    /** The stored account hides the phone's digits 4 to 7. */
    @Test
    public void accountIsMaskedForShowing() {
        profilePage();
        // saveAccount stores the full number; getAccount gives it masked for display and
        // getLimpidAccount gives it unmasked.
        AppUtils.saveAccount("13813813813");
        assertEquals("138****3813", AppUtils.getAccount());
        assertEquals("13813813813", AppUtils.getLimpidAccount());
    }
}
