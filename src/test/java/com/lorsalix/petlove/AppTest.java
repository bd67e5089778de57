package com.lorsalix.petlove;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.lorsalix.petlove.Service.CommonService;
import com.lorsalix.petlove.server.PetLoveServer;
import com.lorsalix.petlove.view.ActivityStack;
import com.lorsalix.petlove.view.EntranceAct;
import com.lorsalix.petlove.widget.LoadingDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in once and points the app's addresses at it, then drives the app the way
 * Android would: the launcher activity, the permission a user grants, and each screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.BoundAppMain.class)
public abstract class AppTest {
    protected static PetLoveServer server;

    static {
        try {
            server = PetLoveServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String base = "http://" + server.host() + "/";
        System.setProperty("petlove.host", "127.0.0.1");
        System.setProperty("petlove.port", String.valueOf(server.port()));
        System.setProperty("petlove.demoPort", String.valueOf(server.port()));
        System.setProperty("petlove.serverlist", base + "product/app/config/serverlist.txt");
        System.setProperty("petlove.static", base);
        System.setProperty("petlove.assets", base);
    }

    /** AppMain as Android runs it: the system creates CommonService and hands its binder to bindService. */
    public static class BoundAppMain extends AppMain {
        @Override
        public void onCreate() {
            CommonService service = Robolectric.buildService(CommonService.class).create().get();
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, CommonService.class), service.onBind(new Intent()));
            super.onCreate();
        }
    }

    /** Each test is a new process: statics that a process would compute afresh start over. */
    @Before
    public void freshProcess() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // an undeclared screen fails, as on Android
        phoneScreen(ShadowApplicationPackageManager.PERMISSION_CONTROLLER_PACKAGE_NAME, new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS));
        phoneScreen("android", new IntentFilter(Intent.ACTION_CHOOSER));
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        phoneScreen("com.android.browser", browser);
        phoneScreen("com.android.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        phoneScreen("com.android.gallery", new IntentFilter(Intent.ACTION_PICK, "image/*"));
        PetLoveUtils.APP_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PetLove/";
        PetLoveUtils.CACHE_DIR = PetLoveUtils.APP_ROOT_DIR + "cache/";
        PetLoveUtils.PICTURE_DIR = PetLoveUtils.APP_ROOT_DIR + "picture/";
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        ((AtomicBoolean) staticField(ViewUtils.class, "loadingShowing").get(null)).set(false);
        staticField(ViewUtils.class, "loadingDialog").set(null, null);
        staticField(LoadingDialog.class, "sInstance").set(null, null);
        AppUtils.lastSignInLaunchMs = 0;
        ((Stack<?>) staticField(ActivityStack.class, "activityStack").get(null)).clear();
        staticField(ActivityStack.class, "currentActivity").set(null, null);
    }

    /** A screen of the phone's own apps (the permission dialog, a chooser, a browser, a camera, a gallery) that answers FILTER. */
    private static void phoneScreen(String pkg, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName screen = new ComponentName(pkg, pkg + ".Screen");
        pm.addActivityIfNotPresent(screen);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(screen, filter);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Launches EntranceAct, grants storage as a user would when it asks, and returns the screen it opens. */
    protected Activity launch(Intent intent) {
        boolean asked = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        ActivityController<EntranceAct> entrance = Robolectric.buildActivity(EntranceAct.class, intent).setup();
        if (asked) {
            shadowOf(entrance.get()).getNextStartedActivity(); // the system's permission dialog, answered here
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            entrance.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        return next(entrance.get());
    }

    /** Launches the app from its launcher icon and returns the main screen once WelcomeAct has moved on. */
    protected com.lorsalix.petlove.view.MainAct startApp() {
        Activity welcome = launch(new Intent(Intent.ACTION_MAIN));
        idleFor(1500);
        return next(welcome);
    }

    /** Signs in through AccSignInAct as a user would; returns the user id the app stored. */
    protected int signIn(String phone, String password) {
        com.lorsalix.petlove.view.setting.account.AccSignInAct act =
                Robolectric.buildActivity(com.lorsalix.petlove.view.setting.account.AccSignInAct.class).setup().get();
        ((android.widget.EditText) act.findViewById(R.id.edit_phoneno)).setText(phone);
        ((android.widget.EditText) act.findViewById(R.id.edit_pwd)).setText(password);
        act.findViewById(R.id.btn_ok).performClick();
        waitFor("sign-in", act::isFinishing);
        return AppUtils.getUserId();
    }

    /** Starts the activity that {@code from} started last, as Android would. */
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and lets background work answer, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets delayed messages on the main looper run. */
    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The rows a list shows, headers and footers left out; -1 while it has no adapter. */
    protected static int rows(android.widget.ListView list) {
        if (list.getAdapter() == null) return -1;
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Waits, moving the clock a frame at a time, until the list has laid out what its adapter holds now. */
    protected static void laidOut(android.widget.ListView list) {
        waitFor("rows laid out", () -> {
            idleFor(20);
            return list.getAdapter() != null && list.getCount() == list.getAdapter().getCount() && !list.isLayoutRequested();
        });
    }

    /** The first view of the given class under root, or null. */
    protected static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Writes what the view shows into target/NAME.png. */
    protected static void snapshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
