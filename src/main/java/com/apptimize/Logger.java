package com.apptimize;

import android.util.Log;

public class Logger {

    public static boolean c;

    // warning
    public static void f(String tag, String msg) {
        Log.w(tag, msg);
    }

    // info
    public static void g(String tag, String msg) {
        Log.i(tag, msg);
    }

    // debug
    public static void n(String tag, String msg) {
        Log.d(tag, msg);
    }

    // warning with its cause
    public static void d(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }

    // error with its cause
    public static void h(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
