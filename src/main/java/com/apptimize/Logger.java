/*
 * Thin static wrappers that send tagged messages to Android's Log at the warning, info, debug and
 * error levels.
 */
package com.apptimize;

import android.util.Log;

public class Logger {

    public static boolean c;

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * This overload and error also pass the throwable, so its stack trace is logged with the
     * message.
     */
    public static void warn(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
