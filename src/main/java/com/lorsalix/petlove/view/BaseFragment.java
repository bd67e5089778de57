/*
 * Base fragment that borrows its host activity's context and handler in onCreate and forwards
 * tasks to CommonService. The host must be a SwipeBackActivity, since onCreate casts getActivity
 * without a check.
 */
package com.lorsalix.petlove.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.Service.CommonService;

public class BaseFragment extends Fragment {

    protected Context context;
    protected Handler handler;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // context is the activity itself, as SwipeBackActivity sets it, so getActivityTheme
        // returns that activity's theme.
        context = ((SwipeBackActivity)getActivity()).context;
        handler = ((SwipeBackActivity)getActivity()).handler;
        // Falls back to a main-looper handler if the activity's handler is null.
        if ( handler == null )
            handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Delegates to CommonService.postCallback; the fragment's own handler is not used here.
     */
    public void dispatchTask( PetLoveUtils.Callback callback ) {
        CommonService.postCallback(callback);
    }

    /**
     * context is set only in onCreate, so calling this earlier throws a NullPointerException.
     */
    protected Resources.Theme getActivityTheme() {
        return context.getTheme();
    }

    /**
     * -1 marks an unset resource: the int constructor leaves title null, and the String
     * constructor leaves titleRes at -1.
     */
    protected static class MenuEntry {

        public int iconRes = -1;
        public int titleRes = -1;
        public String title = null;

        public MenuEntry( int iconResIn, int titleResIn ) {
            iconRes = iconResIn;
            titleRes = titleResIn;
        }

        public MenuEntry( int iconResIn, String titleIn ) {
            iconRes = iconResIn;
            title = titleIn;
        }

    }

}
