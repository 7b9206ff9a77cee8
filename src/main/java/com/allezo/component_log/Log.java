/*
 * Thin static wrapper over android.util.Log: the debug, info, warning and error calls pass tag and
 * message straight through, and getStackTraceString returns the platform's text for a throwable.
 */
package com.allezo.component_log;

/**
 * The app's logging component; each call hands on to android.util.Log.
 */
public final class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
