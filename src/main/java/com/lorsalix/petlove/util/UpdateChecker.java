package com.lorsalix.petlove.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.BuildConfig;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.post.PostApi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the server for the newest version (PostApi.getUpdateInfo) and tells the user: a newer
 * version is offered in a dialog whose OK opens its download URL in a browser. When the check was
 * started by the user, "up to date" and a failed check are shown as a toast; an automatic check
 * stays silent then.
 */
public class UpdateChecker {

    private static final String TAG = "PetLove.Update";

    /**
     * Starts the check; the answer arrives later and is shown on the UI thread of activity.
     * @param userInitiated true when the user asked for the check
     */
    public void check(final Activity activity, final boolean userInitiated) {
        final AtomicBoolean answered = new AtomicBoolean(false);
        PostApi.getUpdateInfo(new PostApi.Callback() {
            @Override
            public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode code, PostApi.Response response, boolean fromCache) {
                if (!PostApi.getStatusCode(code) || response == null || !PostApi.isSuccessCode(response.code)
                        || !(response.data instanceof PostApi.UpdateInfo))
                    return false;
                // Only the first usable answer is shown.
                if (!answered.getAndSet(true)) {
                    final PostApi.UpdateInfo info = (PostApi.UpdateInfo) response.data;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(activity, info, userInitiated);
                        }
                    });
                }
                return true;
            }

            @Override
            public void onComplete(CachedHttpDispatcher.CacheRequest[] requests) {
                if (!answered.get() && userInitiated) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(R.string.update_check_failed);
                        }
                    });
                }
            }
        });
    }

    private static void showResult(final Activity activity, final PostApi.UpdateInfo info, boolean userInitiated) {
        if (activity.isFinishing())
            return;
        if (info.versionCode <= currentVersionCode(activity)) {
            if (userInitiated)
                AppUtils.showToast(R.string.update_latest);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_found, info.versionName == null ? "" : info.versionName))
                .setMessage(info.description == null ? "" : info.description)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(info.url))
                            return;
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "no browser for " + info.url);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The installed version code (PackageManager), else BuildConfig.VERSION_CODE. */
    private static int currentVersionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return BuildConfig.VERSION_CODE;
        }
    }
}
