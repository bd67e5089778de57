package com.lorsalix.petlove.view.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.lorsalix.petlove.AppTest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** WeChat callback activity: registered for other apps to start, and it starts on the Umeng stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses: one server stand-in per sandbox
public class WXEntryActivityTest extends AppTest {

    @Test
    public void callbackActivityIsRegisteredAndStarts() throws Exception {
        startApp(); // WeChat answers a share made from the running app
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), WXEntryActivity.class), PackageManager.GET_META_DATA);
        assertTrue(info.exported);
        // The stand-in has no WeChat answer to hand on, so the screen closes at once.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
