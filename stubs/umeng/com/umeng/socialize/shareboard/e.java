/*
 * Stand-in for the Umeng share SDK, which no registry serves: the board entry that was clicked.
 * Own code, written from the callers.
 */
package com.umeng.socialize.shareboard;

import com.umeng.socialize.b.c;

public class e {

    public final c media;

    public e(c media) {
        this.media = media;
    }
}
