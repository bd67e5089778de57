/*
 * A LinearLayout that applies only the bottom system-window inset from API 19 on, dropping left,
 * top and right. Its content can therefore extend under the status bar while its bottom padding
 * still follows the window's bottom inset.
 */
package com.lorsalix.petlove.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public class SoftInputLinearLayout extends LinearLayout
{
    public SoftInputLinearLayout(Context context) { super(context); }
    public SoftInputLinearLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public SoftInputLinearLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoftInputLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The sides of the Rect are zeroed before super applies it, so this older path pads only
        // the bottom.
        if (Build.VERSION.SDK_INT >= 19) { insets.left = insets.top = insets.right = 0; }
        return super.fitSystemWindows(insets);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        // Only the bottom system-window inset is handed to the superclass; on older versions the
        // insets are returned without being applied here.
        if (Build.VERSION.SDK_INT >= 19) return super.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()));
        return insets;
    }
}
