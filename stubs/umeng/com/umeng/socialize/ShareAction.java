/*
 * Stand-in for the Umeng share SDK, which no registry serves: one share action. open() shows a
 * plain board (a list dialog of the platforms given to setDisplayList) and passes the choice to the
 * board listener; share() sends nothing anywhere and reports onStart, then onResult (or onError
 * when no platform was set or the platform's client app is not installed, as the real SDK does) to
 * the listener given to setCallback. Own code, written from the callers.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.umeng.socialize.b.c;
import com.umeng.socialize.media.g;
import com.umeng.socialize.shareboard.e;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {

    private final Activity activity;
    private c[] displayList = new c[0];
    private ShareBoardlistener boardListener;
    private g media;
    private c platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(c... platforms) {
        this.displayList = platforms != null ? platforms : new c[0];
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        this.boardListener = listener;
        return this;
    }

    public ShareAction withMedia(g media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(c platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** Shows the board; the config only styles the real board and is not used here. */
    public void open(com.umeng.socialize.shareboard.c config) {
        final c[] platforms = displayList;
        String[] names = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            names[i] = platforms[i].name();
        }
        new AlertDialog.Builder(activity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (boardListener != null) {
                            boardListener.a(new e(platforms[which]), platforms[which]);
                        } else {
                            platform = platforms[which];
                            share();
                        }
                    }
                })
                .show();
    }

    /** Nothing is sent: the listener hears that the share started and finished. */
    public void share() {
        if (callback == null) {
            return;
        }
        if (platform == null) {
            callback.onError(null, new IllegalStateException("no platform"));
            return;
        }
        callback.onStart(platform);
        String client = platform == c.WEIXIN || platform == c.WEIXIN_CIRCLE ? "com.tencent.mm" : "com.tencent.mobileqq";
        try {
            activity.getPackageManager().getPackageInfo(client, 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onError(platform, new IllegalStateException(platform.name() + " client not installed"));
            return;
        }
        callback.onResult(platform);
    }
}
