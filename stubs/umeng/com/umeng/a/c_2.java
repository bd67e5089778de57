/*
 * Stand-in for the Umeng analytics SDK, which no registry serves. Only the members the app calls
 * exist, under the names the app calls them. It keeps its settings in memory and counts sessions;
 * nothing is recorded to disk and nothing is sent anywhere. Own code, written from the callers.
 */
package com.umeng.a;

import android.content.Context;

public class c_2 {

    /** Scenario types the app can pass to a(Context, a). */
    public enum a {
        E_UM_NORMAL
    }

    private static boolean enabled = false;
    private static a scenario = a.E_UM_NORMAL;
    private static long sessionContinueMillis = 30000L;
    private static int resumed = 0;

    /** Turns the (local) switch on or off. */
    public static void e(boolean on) {
        enabled = on;
    }

    /** Sets the scenario type. */
    public static void a(Context context, a type) {
        scenario = type;
    }

    /** Sets how long a paused session may last before a new one starts. */
    public static void b(long millis) {
        sessionContinueMillis = millis;
    }

    /** An activity was paused. */
    public static void a(Context context) {
        if (resumed > 0) resumed--;
    }

    /** An activity was resumed. */
    public static void b(Context context) {
        resumed++;
    }

    /** The app is about to exit: the session ends. */
    public static void c(Context context) {
        resumed = 0;
    }
}
