/*
 * Drives EntranceAct with a saved "action" of "test" into TestAct, then checks that the login
 * button starts TestLoginAct and that the HTTP button opens TestHttpAct, whose log must report one
 * success and no errors. The AppTest helpers next and waitFor carry each step: one yields the
 * activity a screen started, the other polls until a condition holds.
 */
package com.lorsalix.petlove.TestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.EntranceAct;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test screens: EntranceAct's "test" route, TestAct's buttons, TestHttpAct's demo log. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses: one server stand-in per sandbox
public class TestScreensTest extends AppTest {

    @Test
    public void testRouteOpensTheMenuAndTheHttpDemoShowsItsLog() {
        // EntranceAct takes the route from its saved state ("action" = "test").
        Bundle saved = new Bundle();
        saved.putString("action", "test");
        // The write-storage permission is granted up front, before create runs EntranceAct's
        // start-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EntranceAct entrance = Robolectric.buildActivity(EntranceAct.class).create(saved).get();
        TestAct menu = next(entrance);

        menu.findViewById(R.id.btn_login).performClick();
        // getNextStartedActivity takes the oldest started intent not yet read, so the login click
        // is checked here, before the HTTP click queues another intent.
        assertEquals(TestLoginAct.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btn_http).performClick();
        TestHttpAct http = next(menu);
        TextView log = http.findViewById(R.id.text_ret);
        // The log fills in asynchronously, so the test first waits for the "succed:" marker as the
        // screen spells it, then asserts the exact counts with the whole log as the failure
        // message.
        waitFor("demo log", () -> log.getText().toString().contains("succed:"));
        assertTrue(log.getText().toString(), log.getText().toString().contains("succed:1  error count0"));
    }
}
