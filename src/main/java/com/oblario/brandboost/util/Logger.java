package com.oblario.brandboost.util;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log. Messages below the log level are dropped.
 */
public class Logger {
    private static final String DEFAULT_TAG = "WTAds";

    private static int logLevel = Log.DEBUG;

    /**
     * @param level An android.util.Log priority, such as Log.INFO; messages below it are dropped.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void log(String message) {
        log(DEFAULT_TAG, message);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void error(String message) {
        error(DEFAULT_TAG, message);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    public static void debug(String message) {
        debug(DEFAULT_TAG, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    private static void write(int level, String tag, String message) {
        if (level >= logLevel) {
            Log.println(level, tag, message);
        }
    }
}
