/*
 * Robolectric tests of the settings screen, reached from the MainAct that AppTest's startApp
 * gives. The static helpers open SettingAct, find a row by its title, read the next started screen
 * and count the app's cached answers in its SQLite file; the About test in this package reuses
 * openSettings and row. The first test walks every row and checks that switch states persist
 * across a fresh SettingAct. The other two check that the theme switch restarts through WelcomeAct
 * into the dark theme, and that a stored theme choice is honoured on a later start.
 */
package com.lorsalix.petlove.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.ActivityStack;
import com.lorsalix.petlove.view.MainAct;
import com.lorsalix.petlove.view.WelcomeAct;
import com.lorsalix.petlove.view.setting.account.AccSignInAct;
import com.lorsalix.petlove.view.setting.account.AccSignUpAct;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** Settings and the theme switch. A tall screen keeps every settings row on it. */
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses: one server stand-in per sandbox
public class SettingActTest extends AppTest {

    /** Opens SettingAct from MainAct the way the profile page's settings row does. */
    static SettingAct openSettings(MainAct main) {
        main.startActivity(new Intent(main, SettingAct.class));
        SettingAct act = next(main);
        // Idling the main looper runs the work the new screen posted during creation, so its list
        // rows exist before row() looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /** The shown row whose title is the given string. */
    static View row(Activity act, int title) {
        // Only the list's current children are searched, that is the rows laid out on screen,
        // which is why the class asks for a 1000dp-tall screen; a row scrolled off would raise the
        // AssertionError below.
        ListView list = act.findViewById(R.id.listview);
        String text = act.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_name);
            // contentEquals is used because getText returns a CharSequence, which may not be a
            // String, so equals could fail on equal text.
            if (name != null && text.contentEquals(name.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    static String nextScreen(Activity act) {
        // Robolectric's getNextStartedActivity takes the intent off the queue, so each call after
        // a click sees only the screen that click started.
        return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
    }

    private static int cachedAnswers() {
        // Opened read-only at the path the network manager's config names, so counting does not
        // change the app's database; the finally closes it even when the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppMain.getInstance().getNetworkManager().getConfig().dbPath,
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM cache", null);
        } finally {
            db.close();
        }
    }

    @Test
    public void settingsRowsOpenTheirScreensAndDoTheirWork() throws Exception {
        MainAct main = startApp();
        SettingAct act = openSettings(main);

        row(act, R.string.account_setting).performClick();
        assertEquals(AccSignInAct.class.getName(), nextScreen(act));
        row(act, R.string.about).performClick();
        assertEquals(SettingAboutAct.class.getName(), nextScreen(act));
        row(act, R.string.feedback).performClick();
        assertEquals(SettingFeedbackAct.class.getName(), nextScreen(act));
        row(act, R.string.check_update).performClick();
        // The update answer comes back from a network call, so the test polls for the toast
        // instead of asserting right after the click.
        waitFor("update answer", () -> "You have the latest version".equals(lastToast()));
        row(act, R.string.share).performClick();
        assertEquals("\u5206\u4eab", lastToast());

        // Clean cache: the app's cached answers and the files of the cache folder go.
        File upload = new File(PetLoveUtils.CACHE_DIR, "upload_thumb.jpg");
        // An empty file is created in the cache folder so cleaning has a file to delete; the check
        // before cleaning makes sure there are cached rows, otherwise the zero afterwards would
        // prove nothing.
        new FileOutputStream(upload).close();
        assertTrue(cachedAnswers() > 0);
        row(act, R.string.clean_cache).performClick();
        assertEquals(0, cachedAnswers());
        assertFalse(upload.exists());
        assertEquals("\u6e05\u7406\u7f13\u5b58", lastToast());

        // The switches keep their state: push off, shown off again when the screen is opened anew.
        CheckBox push = row(act, R.string.push_onoff).findViewById(R.id.check_box);
        assertTrue(push.isChecked());
        row(act, R.string.push_onoff).performClick();
        assertFalse(push.isChecked());
        // A second SettingAct must read the switch from stored state, since the checkbox object of
        // the first screen is not reused.
        SettingAct again = openSettings(main);
        assertFalse(((CheckBox) row(again, R.string.push_onoff).findViewById(R.id.check_box)).isChecked());
        // The Wi-Fi pictures switch was never touched, so it stays at its checked default.
        assertTrue(((CheckBox) row(again, R.string.wifi_display_pic).findViewById(R.id.check_box)).isChecked());

        // Signed in, the account row opens the password reset.
        signIn("13800000002", "bob12345");
        row(again, R.string.account_setting).performClick();
        AccSignUpAct reset = next(again);
        assertEquals(reset.getString(R.string.reset_pwd), ((TextView) reset.findViewById(R.id.title)).getText().toString());
    }

    private static int background(android.content.Context themed) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the attribute is followed to its final value, so data holds the
        // colour itself and two themes can be compared as ints.
        themed.getTheme().resolveAttribute(R.attr.cr_background, value, true);
        return value.data;
    }

    @Test
    public void changeThemeRestartsWithTheOtherThemeOnEveryScreen() {
        MainAct main = startApp();
        // The expected colours are read from the two themes themselves, so the test does not
        // depend on the palette's values; the app starts in the light one.
        int light = background(new ContextThemeWrapper(main, R.style.AppTheme_Light));
        int dark = background(new ContextThemeWrapper(main, R.style.AppTheme_Dark));
        assertEquals(light, background(main));

        SettingAct act = openSettings(main);
        row(act, R.string.change_theme).performClick();
        assertTrue(main.isFinishing() && act.isFinishing());
        WelcomeAct welcome = next(act);
        assertEquals(dark, background(welcome));
        // Moves the clock 1500 ms so WelcomeAct goes on to start the main screen that next() then
        // picks up.
        idleFor(1500);
        MainAct darkMain = next(welcome);
        assertEquals(dark, background(darkMain));
        // Index 0 is the dark theme, as this assertion after switching to dark and the
        // stored-preference test below both rely on.
        assertEquals(0, ActivityStack.getThemeIndex());

        // Started again from the launcher, the app keeps the chosen theme.
        MainAct restarted = startApp();
        assertEquals(dark, background(restarted));
        assertEquals(dark, background(openSettings(restarted)));
    }

    @Test
    public void aLaterStartKeepsTheStoredThemeKey() {
        // The preferences as a run that switched to the dark theme leaves them.
        AppMain.getInstance().getSharedPreferences("setting", android.content.Context.MODE_PRIVATE).edit()
                .putInt("themeIndex", 0).putInt("versionCode", 105).commit();
        MainAct main = startApp();
        assertEquals(background(new ContextThemeWrapper(main, R.style.AppTheme_Dark)), background(main));
        assertEquals(0, ActivityStack.getThemeIndex());
    }
}
