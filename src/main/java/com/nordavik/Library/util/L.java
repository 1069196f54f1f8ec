package com.nordavik.Library.util;

import android.util.Log;

/**
 * Logging facade over android.util.Log. Nothing is written unless isDebug is true.
 */
public class L {
    public static boolean isDebug = false;

    private static final String TAG = "L";

    private L() {
    }

    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, String.valueOf(msg));
        }
    }
}
