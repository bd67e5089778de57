/*
 * Stand-in for the Umeng share SDK, which no registry serves: the listener a share reports to.
 * Own code, written from the callers.
 */
package com.umeng.socialize;

import com.umeng.socialize.b.c;

public interface UMShareListener {

    void onStart(c media);

    void onResult(c media);

    void onError(c media, Throwable throwable);

    void onCancel(c media);
}
