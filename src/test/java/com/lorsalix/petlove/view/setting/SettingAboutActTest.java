package com.lorsalix.petlove.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** About: version and channel, the three pages, the hidden five-tap switch. */
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses: one server stand-in per sandbox
public class SettingAboutActTest extends AppTest {

    @Test
    public void aboutShowsVersionAndOpensTheDownloadedPages() throws Exception {
        SettingAct settings = SettingActTest.openSettings(startApp());
        SettingActTest.row(settings, R.string.about).performClick();
        SettingAboutAct about = next(settings);
        TextView version = about.findViewById(R.id.versionInfo);
        assertEquals("V1.0.5 (d 1, r 4)", version.getText().toString());

        int[] rows = { R.id.layoutLicenseAgreement, R.id.layoutDisclaimerDeclaration, R.id.layout_post_rule };
        String[] titles = { "User licence agreement", "Disclaimer", "Posting rules" };
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            SettingLicenseAct page = next(about);
            File file = new File(PetLoveUtils.APP_ROOT_DIR + ((TextView) page.findViewById(R.id.title)).getText() + ".html");
            WebView web = page.findViewById(R.id.wvContent);
            waitFor("page " + titles[i], () -> shadowOf(web).getLastLoadedUrl() != null);
            assertEquals("file:///" + file.getPath(), shadowOf(web).getLastLoadedUrl());
            assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<h2>" + titles[i] + "</h2>"));
        }

        // Five taps on the app image create the debug marker and show the version again.
        File debug = new File(PetLoveUtils.APP_ROOT_DIR + "debug");
        debug.delete();
        for (int tap = 0; tap < 5; tap++) {
            // The click throttle reads the wall clock, which the looper's clock does not move.
            if (tap > 0) Thread.sleep(1010);
            about.findViewById(R.id.imgApp).performClick();
        }
        assertTrue(debug.exists());
        assertEquals("V1.0.5 (d 1,r 4)", version.getText().toString());
    }
}
