/*
 * Keeps an app-wide static record of live activities, plus a few screen helpers.
 * ThemedActivity.onCreate calls init, which stores the current activity, theme index and screen
 * density and pushes the activity onto a shared stack. Its onDestroy calls removeActivity, which
 * drops the activity and makes the new top current. The query and removal methods scan that same
 * stack, matching activities by exact class or by identity. dpToPx depends on init having run,
 * while the status-bar, navigation-bar and MessageHandler helpers do not touch the stack.
 */
package com.lorsalix.petlove.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.PetLoveUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ActivityStack {

    /**
     * Handler whose messages may carry a PetLoveUtils.Callback in obj; built with the no-argument
     * constructor, it runs on the looper of the thread that creates it.
     */
    public static class MessageHandler extends Handler {

        @Override
        public void dispatchMessage( Message msg ) {
            // A PetLoveUtils.Callback sent as msg.obj runs here. Posted Runnables and any other
            // message take the ordinary Handler route.
            if ( msg.getCallback() == null && msg.obj instanceof PetLoveUtils.Callback ) {
                PetLoveUtils.Callback callback = (PetLoveUtils.Callback)msg.obj;
                callback.execute();
            } else
                super.dispatchMessage(msg);
        }

    }

    private static String activityName;
    /**
     * Zero until init runs, so dpToPx returns 0 for any dp before the first ThemedActivity is
     * created.
     */
    private static float density = 0;
    private static Activity currentActivity = null;
    /**
     * Starts at 2 and is replaced by the stored preference value on each init.
     */
    private static int themeIndex = 2;
    /**
     * Bottom holds the oldest activity and top the newest; iteration runs from bottom to top.
     */
    private static Stack<Activity> activityStack = new Stack<>();

    /**
     * Called from each ThemedActivity.onCreate, so the newest activity becomes current and sits on
     * top; density is reread from the application resources each time.
     */
    public static void init( String pageName, Activity activity, int theme ) {
        activityName = pageName;
        currentActivity = activity;
        themeIndex = theme;
        density = AppMain.getInstance().getResources().getDisplayMetrics().density;
        pushActivity(activity);
    }

    /**
     * Removes every reference to this exact instance, then makes the new top current, or null when
     * the stack is empty.
     */
    public static void removeActivity( Activity activity ) {
        removeActivityInstance(activity);
        currentActivity = peekActivity();
    }

    public static int dpToPx( float dp ) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 15.3 px becomes 15.8 and
        // truncates to 15, while 15.6 px becomes 16.1 and truncates to 16.
        return (int)(dp * density + 0.5f);
    }

    public static int getThemeIndex() {
        return themeIndex;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Reads the framework dimen id by reflection on com.android.internal.R$dimen, then resolves it
     * to pixels through the application resources. Any failure along the way is logged, and the
     * fixed fallback of 75 pixels is returned.
     */
    public static int getStatusBarHeight() {
        int statusBarHeight = 75;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = AppMain.getInstance().getResources().getDimensionPixelSize(x);
        } catch ( Exception e ) {
            Log.d("EX", "get status bar height fail");
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * On API 17 and up, compares the full display height with the height available to the app, and
     * any positive gap counts as a navigation bar; older versions use checkNavigationBarLegacy.
     */
    public static boolean hasNavigationBar( Context activity ) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            return (realHeight - displayHeight) > 0;
        } else
            return checkNavigationBarLegacy(activity);
    }

    /**
     * Starts from the framework's config_showNavigationBar flag if that resource exists, then lets
     * the qemu.hw.mainkeys system property override it: "1" gives false and "0" gives true. Any
     * other value, or a failed reflective read, keeps the config flag.
     */
    public static boolean checkNavigationBarLegacy( Context context ) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if ( id > 0 )
            hasNavigationBar = rs.getBoolean(id);
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String)m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ( "1".equals(navBarOverride) )
                hasNavigationBar = false;
            else if ( "0".equals(navBarOverride) )
                hasNavigationBar = true;
        } catch ( Exception e ) {
        }
        return hasNavigationBar;
    }

    /**
     * Same reflective lookup as getStatusBarHeight, for navigation_bar_height, with a fallback of
     * 143 pixels.
     */
    public static int getNavigationBarHeight() {
        int navigationBarHeight = 143;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("navigation_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            navigationBarHeight = AppMain.getInstance().getResources().getDimensionPixelSize(x);
        } catch ( Exception e ) {
            Log.d("EX", "get navigation bar height fail");
            e.printStackTrace();
        }
        return navigationBarHeight;
    }

    public static void pushActivity( Activity activity ) {
        activityStack.push(activity);
    }

    public static Activity popActivity() {
        // Returns null instead of throwing EmptyStackException when the stack is empty.
        return activityStack.isEmpty() ? null : activityStack.pop();
    }

    /**
     * Matches by reference, not equals, and removes every occurrence; the count is 0 when the
     * instance is absent.
     */
    public static int removeActivityInstance( Activity activity ) {
        Iterator<Activity> iter = activityStack.iterator();
        int cnt = 0;
        while ( iter.hasNext() ) {
            Activity act = iter.next();
            if ( act == activity ) {
                iter.remove();
                ++cnt;
            }
        }
        return cnt;
    }

    /**
     * Matches the exact runtime class, so subclasses of activityCls are neither removed nor
     * returned. Matches come oldest first, and null is returned instead of an empty list when
     * nothing matched.
     */
    public static List<Activity> removeAllOf( Class<? extends Activity> activityCls ) {
        List<Activity> list = new ArrayList<>();
        Iterator<Activity> iter = activityStack.iterator();
        while ( iter.hasNext() ) {
            Activity act = iter.next();
            if ( act.getClass().equals(activityCls) ) {
                iter.remove();
                list.add(act);
            }
        }
        return list.isEmpty() ? null : list;
    }

    public static Activity peekActivity() {
        return (activityStack == null || activityStack.isEmpty()) ? null : activityStack.peek();
    }

    /**
     * Same exact-class matching and null-on-empty rule as removeAllOf, but leaves the stack
     * untouched.
     */
    public static List<Activity> getActivitiesOf( Class<? extends Activity> activityCls ) {
        List<Activity> list = new ArrayList<>();
        for ( Activity act : activityStack )
            if ( act.getClass().equals(activityCls) )
                list.add(act);
        return list.isEmpty() ? null : list;
    }

    public static int getActivityCount() {
        return activityStack.size();
    }

    public static boolean containsActivity( Class<? extends Activity> activityCls ) {
        boolean ret = false;
        for ( Activity act : activityStack )
            ret = act.getClass().equals(activityCls) || ret;
        return ret;
    }

    /**
     * Pops from the top, so activities finish newest first, and each pass removes one entry, so
     * the loop ends. When those activities later reach onDestroy, removeActivity finds nothing
     * left to remove.
     */
    public static void finishAll() {
        while ( ActivityStack.getActivityCount() > 0 )
            ActivityStack.popActivity().finish();
    }

}
