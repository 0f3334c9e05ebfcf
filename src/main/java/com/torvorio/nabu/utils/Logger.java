/*
 * Debug logging through android.util.Log; String.valueOf turns a null message into "null".
 */
package com.torvorio.nabu.utils;

import android.util.Log;

public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message, Throwable t) {
        Log.d(tag, String.valueOf(message), t);
    }
}
