/*
 * Forwards each call unchanged to the matching android.util.Log level, from verbose to error,
 * keeping the caller's tag and any throwable.
 */
package com.jalbevio.dnotes.utils;

import android.util.Log;

/**
 * Static logging through android.util.Log.
 */
public class Logger {

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * FileUtils passes every IOException it catches through here, so the stack trace reaches the
     * log along with the message.
     */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
