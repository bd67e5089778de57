/*
 * Stand-in for the Umeng share SDK, which no registry serves: the listener of a click on the share
 * board. Own code, written from the callers.
 */
package com.umeng.socialize.utils;

import com.umeng.socialize.b.c;
import com.umeng.socialize.shareboard.e;

public interface ShareBoardlistener {

    void a(e platform, c media);
}
