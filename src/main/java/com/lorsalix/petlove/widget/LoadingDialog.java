/*
 * A single shared progress dialog. getLoadingDialog builds it once from a layout and returns that
 * same instance until it is dismissed; after that, the next call builds a new one. The message
 * setters change the text view of that shared instance.
 */
package com.lorsalix.petlove.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.petlove.R;

public class LoadingDialog extends Dialog
{
    /**
     * Holds the live dialog, or null when none is showing or built.
     */
    private static LoadingDialog sInstance = null;

    private LoadingDialog(Context context)
    {
        super(context, R.style.AppTheme_MyDialog);
    }

    public static LoadingDialog getLoadingDialog(Context context, boolean cancellable)
    {
        // The context and the cancellable flag are used only when building. While an instance
        // exists, the arguments of later calls are ignored.
        if(sInstance == null)
        {
            sInstance = new LoadingDialog(context);
            View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.viewutils_loading, null, false);
            sInstance.setContentView(view);
            sInstance.setCancelable(cancellable);
            // Clearing the static reference on dismiss is what lets the next call create a fresh
            // dialog.
            sInstance.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { sInstance = null; } });
        }
        return sInstance;
    }

    public void setMessageRes(int resID)
    {
        ((TextView)sInstance.findViewById(R.id.tv1)).setText(resID);
    }

    public void setMessage(String msg)
    {
        ((TextView)sInstance.findViewById(R.id.tv1)).setText(msg);
    }
}
