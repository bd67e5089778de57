/*
 * Base activity that closes when the user swipes its content to the right, pins the font scale to
 * the default, and shows a popup menu anchored over a floating action button. onCreate first moves
 * the window content into a SlidingPaneLayout whose opening finishes the activity, and pads the
 * content when navigation bar keys take screen space. If that setup or super.onCreate throws, the
 * app's launch activity is started and this one finishes. The fab menu methods share the
 * popupWindow field so dismissFabMenu can close the latest menu, and onDestroy clears pending work
 * from handler.
 */
package com.lorsalix.petlove.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils.ThrottledViewClickListener;
import com.lorsalix.petlove.R;
import com.umeng.a.c_2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class SwipeBackActivity extends AppCompatActivity {

    static {
        // Lets AppCompat inflate vector drawables from resources; runs once when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected Context context = this;
    protected Activity activity = this;
    /**
     * Bound to the looper of the thread that constructs the activity; fragments reuse it through
     * BaseFragment.
     */
    protected Handler handler = new Handler();
    protected PopupWindow popupWindow;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        try {
            // Both calls sit inside the try, so an exception from either one takes the relaunch
            // path.
            initSwipeBack();
            super.onCreate(savedInstanceState);
        } catch ( Exception e ) {
            e.printStackTrace();
            Intent leadIntent = getBaseContext().getPackageManager().
                    getLaunchIntentForPackage(getBaseContext().getPackageName());
            // CLEAR_TOP closes the activities above the launch activity if it is already in the
            // task.
            leadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(leadIntent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        c_2.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        c_2.b(this);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, so none of them
        // runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        if ( newConfig.fontScale != 1 )
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Any font scale other than 1 is replaced by a default configuration, so sp sizes render
        // as at 1.0; a system scale of 1.3 gives 1.0 here. setToDefaults resets every
        // configuration field, not only fontScale.
        if ( config.fontScale != 1 ) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    // Wraps the decor content in a SlidingPaneLayout so that sliding the panel open finishes the activity
    protected void initSwipeBack() {
        if ( isSwipeBackEnabled() ) {
            SlidingPaneLayout spl = new SlidingPaneLayout(SwipeBackActivity.this);
            try {
                // Sets the private field mOverhangSize to 0 by reflection. If this fails, the
                // exception is ignored and the layout keeps its default.
                Field overhang = SlidingPaneLayout.class.getDeclaredField("mOverhangSize");
                overhang.setAccessible(true);
                overhang.set(spl, 0);
            } catch ( Exception e ) {
            }
            // Only onPanelOpened acts: it finishes the activity with just
            // the slide-out animation. The other two do nothing.
            spl.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide( View panel, float slideOffset ) {
                }

                @Override
                public void onPanelOpened( View panel ) {
                    SwipeBackActivity.this.overridePendingTransition(0, R.anim.slide_out_right);
                    SwipeBackActivity.this.finish();
                }

                @Override
                public void onPanelClosed( View panel ) {
                }
            });
            // A transparent fade colour means no tint is drawn over the pane underneath while
            // sliding.
            spl.setSliderFadeColor(getResources().getColor(android.R.color.transparent));

            // Empty full-size view that is uncovered as the content slides right; at index 0 it is
            // the fixed pane, and the content added at index 1 is the sliding one.
            View leftView = new View(SwipeBackActivity.this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            leftView.setLayoutParams(lp);

            spl.addView(leftView, 0);

            ViewGroup decor = (ViewGroup)getWindow().getDecorView();
            ViewGroup decorChild = (ViewGroup)decor.getChildAt(0);
            // A white background keeps the sliding content opaque over the empty pane.
            decorChild.setBackgroundColor(getResources().getColor(android.R.color.white));
            // A view can have only one parent, so decorChild must leave the decor before it is
            // added to spl.
            decor.removeView(decorChild);
            decor.addView(spl);
            spl.addView(decorChild, 1);

            if ( hasNavigationBarKeys(this) ) {
                final View contentView = findViewById(android.R.id.content);
                // Bottom padding equals the navigation bar offset and is recomputed on every
                // global layout, so it follows later layout changes.
                contentView.setPadding(0, 0, 0, getNavigationBarOffset(activity));
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentView.setPadding(0, 0, 0, getNavigationBarOffset(activity));
                    }
                });
            }
        }

    }

    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * On API 17 and up, reads the real metrics directly; older versions reach getRealMetrics by
     * reflection and fall back to default metrics on failure.
     */
    protected static boolean hasNavigationBarKeys( Activity activity ) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
            display.getRealMetrics(realDisplayMetrics);
        else {
            try {
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, realDisplayMetrics);
            } catch ( Exception e ) {
                realDisplayMetrics.setToDefaults();
                e.printStackTrace();
            }
        }
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        double diagonal = Math.sqrt(Math.pow(height, 2) + Math.pow(width, 2));
        float diagonalInches = (float)diagonal / (160f * density) * 1;
        boolean showNavigationBar = false;
        Resources rs = activity.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if ( id > 0 )
            showNavigationBar = rs.getBoolean(id);
        // Stays false when the system property cannot be read
        boolean hasNavigationBar = false;
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // A "1" gives false and a "0" gives true; any other value takes
            // config_showNavigationBar.
            String navBarOverride = (String)m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ( "1".equals(navBarOverride) )
                hasNavigationBar = false;
            else if ( "0".equals(navBarOverride) )
                hasNavigationBar = true;
            else
                hasNavigationBar = showNavigationBar;
        } catch ( Exception e ) {
        }
        return hasNavigationBar;
    }

    /**
     * Full display height, read reflectively, minus the height available to the app: 2340 real and
     * 2210 usable gives 130 pixels of padding. If the reflective read fails, realHeight stays 0
     * and the result is the usable height negated.
     */
    protected static int getNavigationBarOffset( Activity activity ) {
        int realHeight = 0;
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        try {
            Class<?> localClass = Class.forName("android.view.Display");
            Method m = localClass.getMethod("getRealMetrics", DisplayMetrics.class);
            m.invoke(display, localDisplayMetrics);
            realHeight = localDisplayMetrics.heightPixels;
        } catch ( Exception e ) {
        }
        windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        localDisplayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
        return realHeight - localDisplayMetrics.heightPixels;
    }

    protected synchronized void showFabMenu( View parentView, FloatingActionButton fab, ArrayList<FabMenuItem> list,
                                             AdapterView.OnItemClickListener itemClickListener ) {
        // A defIndex of -1 matches no row, so no item is highlighted, and the close row is
        // appended.
        showFabMenuFull(parentView, fab, list, false, -1, itemClickListener);
    }

    protected synchronized void showFabMenuAtIndex( View parentView, FloatingActionButton fab, ArrayList<FabMenuItem> list, int defIndex,
                                                    AdapterView.OnItemClickListener itemClickListener ) {
        // Highlights the row at defIndex and keeps the close row.
        showFabMenuFull(parentView, fab, list, false, defIndex, itemClickListener);
    }

    protected synchronized void showFabMenuWithFlag( View parentView, FloatingActionButton fab, ArrayList<FabMenuItem> list, boolean noBackBtn,
                                                     AdapterView.OnItemClickListener itemClickListener ) {
        // No row is highlighted; a true noBackBtn leaves out the close row.
        showFabMenuFull(parentView, fab, list, noBackBtn, -1, itemClickListener);
    }

    protected synchronized void showFabMenuFull( View parentView, final FloatingActionButton fab,
                                                 final ArrayList<FabMenuItem> list, final boolean noBackBtn,
                 final int defIndex, final AdapterView.OnItemClickListener itemClickListener ) {
        // Copying means appending the close row never changes the caller's list; when present, the
        // close row is always last.
        final ArrayList<FabMenuItem> _list = new ArrayList<>(list);
        if ( !noBackBtn )
            _list.add(new FabMenuItem(R.drawable.vec_close, ""));
        final View scrim = new View(context);
        // A dim scrim covers the whole root view until the dismiss listener removes it.
        scrim.setBackgroundColor(Color.argb(100, 0, 0, 0));
        final ViewGroup viewParent = (ViewGroup)findViewById(android.R.id.content).getRootView();
        viewParent.addView(scrim);
        View view = getLayoutInflater().inflate(R.layout.cmn_fab_list, null);
        ListView listView = view.findViewById(R.id.listView);
        // The popup is created after the adapter, so the row click listeners read it through this
        // holder at click time.
        final AtomicReference<PopupWindow> pw = new AtomicReference<>();
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return _list.size();
            }

            @Override
            public Object getItem( int position ) {
                return _list.get(position);
            }

            @Override
            public long getItemId( int position ) {
                return position;
            }

            @Override
            public View getView( final int position, View convertView, ViewGroup parent ) {
                FabMenuItem entry = _list.get(position);
                if ( convertView == null )
                    convertView = LayoutInflater.from(context).inflate(R.layout.cmn_fab_item, parent, false);
                TextView tv1 = convertView.findViewById(R.id.tv1);
                if ( entry.titleRes != -1 )
                    tv1.setText(entry.titleRes);
                else if ( entry.title != null )
                    tv1.setText(entry.title);
                final FloatingActionButton itemFab = convertView.findViewById(R.id.fab);
                // DrawableCompat.wrap lets the tint calls below work on older API levels.
                Drawable icon = DrawableCompat.wrap(getResources().getDrawable(entry.iconRes));
                // The close row gets a white icon on red. The row at defIndex gets a white icon on
                // the theme's cr_foreground colour, and the other rows get the reverse.
                if ( !noBackBtn && position == _list.size() - 1 ) {
                    DrawableCompat.setTintList(icon, ColorStateList.valueOf(Color.rgb(0xff, 0xff, 0xff)));
                    itemFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0xf7, 0x81, 0x81)));
                } else {
                    TypedValue attr = new TypedValue();
                    getTheme().resolveAttribute(R.attr.cr_foreground, attr, true);
                    if ( position == defIndex ) {
                        DrawableCompat.setTintList(icon, ColorStateList.valueOf(Color.rgb(0xff, 0xff, 0xff)));
                        itemFab.setBackgroundTintList(ColorStateList.valueOf(attr.data));
                    } else {
                        DrawableCompat.setTintList(icon, ColorStateList.valueOf(attr.data));
                        itemFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0xff, 0xff, 0xff)));
                    }
                }
                itemFab.setImageDrawable(icon);
                // Set on every bind because a recycled row may show a different position. Only the
                // close row dismisses the popup; other rows call itemClickListener with a null
                // parent and the position as id, leaving the popup open until dismissFabMenu.
                convertView.setOnClickListener(new ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick( View v ) {
                        if ( !noBackBtn && position == _list.size() - 1 ) {
                            pw.get().getContentView().startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_bottom));
                            pw.get().dismiss();
                        } else if ( itemClickListener != null )
                            itemClickListener.onItemClick(null, v, position, position);
                    }
                });
                return convertView;
            }
        });
        // measure(0, 0) passes UNSPECIFIED for both sides, and the popup height is that measured
        // height times the row count: three items plus the close row at 56 px gives 224 px. The
        // popup is created focusable.
        view.measure(0, 0);
        int itemHeight = view.getMeasuredHeight();
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, _list.size() * itemHeight, true);
        pw.set(popupWindow);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.MyFabMenuStyle);
        // However the popup is dismissed, the scrim is removed and the fab fades back in.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                viewParent.removeView(scrim);
                fab.setVisibility(View.VISIBLE);
                fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_fab));
            }
        });
        int[] loc = new int[2];
        parentView.getLocationOnScreen(loc);
        int x = loc[0];
        // Puts the popup's bottom one fab height below parentView's top: with parentView at y
        // 1500, a 224 px popup and a 168 px fab, y = 1500 - 224 + 168 = 1444.
        int y = loc[1] - popupWindow.getHeight() + fab.getHeight();
        fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_fab));
        fab.setVisibility(View.INVISIBLE);
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, x, y);
        popupWindow.getContentView().startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_bottom));
        // Only the latest popup is kept, for dismissFabMenu.
        this.popupWindow = popupWindow;
    }

    protected synchronized void dismissFabMenu() {
        // The field is nulled after dismissal, so a second call does nothing.
        if ( popupWindow != null )
            popupWindow.dismiss();
        popupWindow = null;
    }

    /**
     * Row data for the fab menu: getView shows titleRes when it is not -1, otherwise title if it
     * is set. iconRes must name a drawable, since it is always loaded.
     */
    protected static class FabMenuItem {

        public int iconRes = -1;
        public int titleRes = -1;
        public String title = null;

        public FabMenuItem( int iconResIn, int titleResIn ) {
            iconRes = iconResIn;
            titleRes = titleResIn;
        }

        public FabMenuItem( int iconResIn, String titleIn ) {
            iconRes = iconResIn;
            title = titleIn;
        }

    }

}
