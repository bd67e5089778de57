package com.lorsalix.petlove.view.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.MainAct;
import com.lorsalix.petlove.view.setting.account.AccSignInAct;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;

/**
 * Drives the account and people screens as a user would: the app from its launcher, its profile
 * page, and each screen a tap opens. A tall screen keeps every row of these lists laid out; real
 * pixels let a test see which picture a view shows.
 */
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ProfileTestBase extends AppTest {
    protected ActivityController<MainAct> main;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Map<View, Long> lastTap = new WeakHashMap<>();

    /**
     * Robolectric keeps static fields from test to test but gives each test new storage and new
     * screens. As in a new process: the app's directories and the file provider's roots are worked
     * out again, no screen, sign-in launch or loading dialog of an earlier test counts.
     */
    /** Starts the app from its launcher and shows its profile page; returns that page's list. */
    protected ListView profilePage() {
        Activity welcome = launch(new Intent(Intent.ACTION_MAIN));
        idleFor(1500);
        main = Robolectric.buildActivity(MainAct.class, shadowOf(welcome).getNextStartedActivity()).setup();
        tap(main.get().findViewById(R.id.nav_profile));
        idleFor(100);
        return find(main.get().getSupportFragmentManager().getFragments().get(6).getView(), ListView.class);
    }

    /** The profile page after signing in from its header as a user would. */
    protected ListView signedInProfilePage(String phone, String password, String name) {
        ListView page = profilePage();
        tap(row(page, main.get().getString(R.string.profile_widget_notSignIn)));
        AccSignInAct signIn = open(main.get());
        type(signIn, R.id.edit_phoneno, phone);
        type(signIn, R.id.edit_pwd, password);
        tap(signIn.findViewById(R.id.btn_ok));
        waitFor("sign-in", signIn::isFinishing);
        backToMain();
        waitFor("header with " + name, () -> texts(page).contains("[" + name + "]"));
        return page;
    }

    /** Starts, as Android would, the activity that {@code from} started last. */
    protected <T extends Activity> T open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands {@code done}'s result to {@code caller}, as Android does when a screen finishes. */
    protected static void returnResult(Activity caller, Activity done) {
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Android's part when screens have finished: destroys them. */
    protected void closeFinished() {
        for (ActivityController<?> c : new ArrayList<>(opened)) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                opened.remove(c);
            }
        }
    }

    /** Destroys finished screens and brings the main screen back to the front. */
    protected void backToMain() {
        closeFinished();
        main.pause().resume();
        idleFor(100);
    }

    /** Clicks as a user would; a second tap on the same view waits out the app's one-second click guard. */
    protected void tap(View view) {
        Long last = lastTap.get(view);
        long wait = last == null ? 0 : last + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        view.performClick();
        lastTap.put(view, System.currentTimeMillis());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Flings a list to its end, which asks a RefreshListView for its next page. */
    protected static void flingToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        idleFor(100);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) list;
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The texts a view shows, each in brackets, in layout order. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) sb.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** The row of a list that shows the given text. */
    protected static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("[" + text + "]")) return list.getChildAt(i);
        }
        throw new AssertionError("no row '" + text + "' in " + texts(list));
    }

    /** The view showing exactly this text, or null. */
    protected static View viewWithText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The nearest view at or above this one that reacts to a click. */
    protected static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    // ---------------------------------------------------------------- the stand-in's side

    /** One call to the stand-in, as the app makes it; fails unless it succeeds. Returns its data. */
    protected static Object call(String method, String token, Object... args) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
        JSONObject answer = server.call(method, map, token);
        assertEquals(method + ": " + answer, 0, answer.getIntValue("code"));
        return answer.get("data");
    }

    /** A user's profile as the stand-in holds it. */
    protected static JSONObject profileOnServer(int userId) {
        return (JSONObject) call("getUserDetailInfoById", null, "userId", userId);
    }

    /** A password as the app sends it: RSA with the stand-in's key, Base64. */
    protected static String encrypted(String password) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(server.publicKey()))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers an account at the stand-in; returns its token ("key") and user id ("avatar"). */
    protected static JSONObject newAccount(String phone, String password) {
        call("sendIdentifyingCode", null, "phone", phone);
        return (JSONObject) call("registerAccount", null, "phone", phone, "code", server.lastCode(phone), "pwd", encrypted(password));
    }
}
