/*
 * Base activity that applies the stored theme, registers itself in ActivityStack for its lifetime,
 * styles the status bar by API level, and runs PetLoveUtils.Callback objects through its own
 * ActivityStack.MessageHandler. onCreate sets the theme and calls ActivityStack.init, and
 * onDestroy removes the activity again. Each setContentView variant reapplies the theme and the
 * status bar style. A result code of 10 from a child activity is passed on and closes this
 * activity as well.
 */
package com.lorsalix.petlove.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.PrefsStore;

public class ThemedActivity extends SwipeBackActivity {

    /**
     * Created along with the activity, so its callbacks run on the looper of the constructing
     * thread.
     */
    protected ActivityStack.MessageHandler messageHandler = new ActivityStack.MessageHandler();
    private String pageName;

    /**
     * Keeps the part after the last dot: "com.x.DefaultActivity" gives "DefaultActivity", and a
     * name with no dot is kept whole.
     */
    public ThemedActivity( String activityName ) {
        int index = activityName.lastIndexOf('.');
        if ( index != -1 )
            this.pageName = activityName.substring(index + 1);
        else
            this.pageName = activityName;
    }

    /**
     * No Runnable is attached, so MessageHandler.dispatchMessage takes the callback from obj and
     * calls execute.
     */
    public void postCallback( PetLoveUtils.Callback callback ) {
        Message msg = Message.obtain();
        msg.obj = callback;
        messageHandler.sendMessage(msg);
    }

    /**
     * delay is in milliseconds, as sendMessageDelayed expects.
     */
    public void postDelayed( PetLoveUtils.Callback callback, long delay ) {
        Message msg = Message.obtain();
        msg.obj = callback;
        messageHandler.sendMessageDelayed(msg, delay);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        super.onCreate(savedInstanceState);
        // The theme is read from "themeIndex" (the key AppUtils.switchTheme writes) with a default
        // of 1. It is also handed to ActivityStack, which returns it from getThemeIndex.
        int theme = PrefsStore.getInstance().getInt("themeIndex", 1);
        setTheme(PetLoveUtils.themeStyleOf(theme));
        // Pushes this activity onto the shared stack and makes it current.
        ActivityStack.init(pageName, this, theme);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this instance from the stack, so the activity below it becomes current.
        ActivityStack.removeActivity(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so the closing transition uses these animations.
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void setContentView( View view ) {
        // Indexes THEME_STYLES directly with the stored value, so that value must be a valid
        // index; the theme is set before inflation so the layout picks it up.
        setTheme(PetLoveUtils.THEME_STYLES[PrefsStore.getInstance().getInt("themeIndex", 1)]);
        super.setContentView(view);
        applyStatusBarStyle();
    }

    @Override
    public void setContentView( int layoutResID ) {
        setTheme(PetLoveUtils.THEME_STYLES[PrefsStore.getInstance().getInt("themeIndex", 1)]);
        super.setContentView(layoutResID);
        applyStatusBarStyle();
    }

    @Override
    public void setContentView( View view, ViewGroup.LayoutParams params ) {
        setTheme(PetLoveUtils.THEME_STYLES[PrefsStore.getInstance().getInt("themeIndex", 1)]);
        super.setContentView(view, params);
        applyStatusBarStyle();
    }

    /**
     * Passes cr_text_light as the fallback colour attribute and cr_toolbar_dark as the status bar
     * colour attribute.
     */
    protected void applyStatusBarStyle() {
        applyStatusBar(this, R.attr.cr_text_light, R.attr.cr_toolbar_dark);
    }

    protected void applyStatusBar( Activity activity, int defaultColor, int statusColorAttr ) {
        Window window = activity.getWindow();

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            int vis = decorView.getSystemUiVisibility();
            int themeIndex = PrefsStore.getInstance().getInt("themeIndex", 1);
            // Theme index 1 gets dark status bar icons; any other index clears that flag.
            if(themeIndex == 1)
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(vis);
            window.setStatusBarColor(ViewUtils.getThemeColor(context, statusColorAttr));
            // For theme 1 below API 24 on one manufacturer, the defaultColor attribute replaces
            // the status bar colour.
            if(themeIndex == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.MANUFACTURER.equals("Xiaomi"))
                window.setStatusBarColor(ViewUtils.getThemeColor(context, defaultColor));
        } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // API 21 and 22 cannot switch the status bar icon colour, so only defaultColor is
            // applied.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ViewUtils.getThemeColor(context, defaultColor));
        } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            int statusBarHeight = 0;
            // KitKat has no status bar colour, so the bar is made translucent and, when the layout
            // has an appBarLayout, a view of status bar height in defaultColor is placed first in
            // it.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if ( resourceId > 0 )
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            AppBarLayout appBarLayout = activity.findViewById(R.id.appBarLayout);
            if ( appBarLayout != null ) {
                View status = appBarLayout.findViewById(R.id.status_bar);
                // Removing the earlier view by id keeps repeated calls from stacking several of
                // them.
                if ( status != null )
                    appBarLayout.removeView(status);
                status = new View(activity);
                status.setId(R.id.status_bar);
                status.setBackgroundColor(ViewUtils.getThemeColor(context, defaultColor));
                appBarLayout.addView(status, 0, new AppBarLayout.LayoutParams(-1, statusBarHeight));
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child returning 10 makes this activity return 10 and finish, so the result walks back
        // through each ThemedActivity that started the next one for a result.
        if ( resultCode == 10 ) {
            setResult(10);
            finish();
        }
    }

    public ActivityStack.MessageHandler getMessageHandler() {
        return messageHandler;
    }

}
