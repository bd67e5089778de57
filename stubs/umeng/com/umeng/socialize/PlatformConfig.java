/*
 * Stand-in for the Umeng share SDK, which no registry serves: platform keys. The keys are only kept
 * in memory; nothing is registered anywhere. Own code, written from the callers.
 */
package com.umeng.socialize;

public class PlatformConfig {

    private static String weixinId;
    private static String weixinSecret;
    private static String qqZoneId;
    private static String qqZoneKey;

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }

    public static void setQQZone(String id, String key) {
        qqZoneId = id;
        qqZoneKey = key;
    }
}
