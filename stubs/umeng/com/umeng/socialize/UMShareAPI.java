/*
 * Stand-in for the Umeng share SDK, which no registry serves: the share entry point. It holds no
 * state and contacts nothing. Own code, written from the callers.
 */
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }
}
