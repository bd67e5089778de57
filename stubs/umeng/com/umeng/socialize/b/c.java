/*
 * Stand-in for the Umeng share SDK, which no registry serves: the share platforms the app names.
 * Own code, written from the callers.
 */
package com.umeng.socialize.b;

public enum c {
    QQ,
    QZONE,
    WEIXIN,
    WEIXIN_CIRCLE
}
