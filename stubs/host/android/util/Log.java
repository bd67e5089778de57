/**
 * Stand-in for the Android host's log, for running HttpDispatcher.main on a plain JVM (README). The
 * android-all jar's Log needs the device's native half; this one writes to standard error. It is only
 * put on the class path of that command, never into the app's build.
 */
package android.util;

public final class Log {
    private Log() {
    }

    public static int e(String tag, String msg) {
        System.err.println("E/" + tag + ": " + msg);
        return 0;
    }
}
