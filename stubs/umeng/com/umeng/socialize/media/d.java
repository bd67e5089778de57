/*
 * Stand-in for the Umeng share SDK, which no registry serves: an image attached to a share, given
 * by URL or by drawable resource. Nothing is loaded. Own code, written from the callers.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class d {

    public final String url;
    public final int resId;

    public d(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    public d(Context context, int resId) {
        this.url = null;
        this.resId = resId;
    }
}
