/*
 * Sets the server's latest version to 106 / "1.0.6" before starting MainAct. MainAct's own check
 * must then show a dialog titled with that version and its notes, and the dialog's positive button
 * must open the download address in a view intent. The version is reset in finally, so the later
 * check from the profile page's check-update row, found by its label in the fragment's ListView,
 * ends in a toast saying the app is current.
 */
package com.lorsalix.petlove.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.server.PetLoveServer;
import com.lorsalix.petlove.view.MainAct;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Update check: MainAct's own check offers a newer version; the profile page's row says it is current. */
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses: one server stand-in per sandbox
public class UpdateCheckerTest extends AppTest {

    @Test
    public void newerVersionIsOfferedAndTheSameOneIsCurrent() {
        MainAct main;
        server.setLatestVersion(106, "1.0.6", "http://downloads.example/petlove-1.0.6.apk", "Faster lists");
        try {
            main = startApp();
            // Waiting inside the try keeps the newer version served until the dialog appears.
            waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            server.setLatestVersion(PetLoveServer.DEFAULT_VERSION_CODE, PetLoveServer.DEFAULT_VERSION_NAME, "", "");
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 1.0.6", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster lists", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the click's handler start its activity before the started intents are
        // read.
        idleFor(100);
        Intent browser = shadowOf(main).getNextStartedActivity();
        // Other activities may have been started first, so started intents are drained until the
        // first ACTION_VIEW one.
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction()))
            browser = shadowOf(main).getNextStartedActivity();
        assertEquals("http://downloads.example/petlove-1.0.6.apk", browser.getDataString());

        // The profile page's row asks again: the server's version is the app's own.
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_profile);
        Fragment profile = main.getSupportFragmentManager().getFragments().get(6);
        // The fragment's view and rows appear asynchronously, so the row is polled for; profileRow
        // gives null until it exists.
        waitFor("profile rows", () -> profileRow(profile) != null);
        profileRow(profile).performClick();
        waitFor("up to date", () -> "You have the latest version".equals(lastToast()));
    }

    /**
     * Finds the row whose item_name text equals the check_update string, or gives null when the
     * view, the ListView or such a row is not there yet; contentEquals compares the CharSequence
     * without making it a String.
     */
    private static View profileRow(Fragment profile) {
        ListView list = profile.getView() == null ? null : find(profile.getView(), ListView.class);
        String text = profile.getString(R.string.check_update);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_name);
            if (name != null && text.contentEquals(name.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
