/*
 * Sends log messages to android.util.Log under tags that share a fixed prefix; error and warning
 * always log, while info, debug and verbose log only after setDebug(true).
 */
package com.oplus.statistics.util;

import android.util.Log;

public class TrackLogger {

    private static boolean debugEnabled = false;

    public static void logError(String tag, Supplier<String> supplier) {
        Log.e(createTag(tag), supplier.get());
    }

    public static void logWarn(String tag, Supplier<String> supplier) {
        Log.w(createTag(tag), supplier.get());
    }

    public static void logInfo(String tag, Supplier<String> supplier) {
        // The supplier runs only inside this check, so building a costly message is skipped
        // entirely while debug output is off.
        if (debugEnabled) {
            Log.i(createTag(tag), supplier.get());
        }
    }

    public static void logDebug(String tag, Supplier<String> supplier) {
        if (debugEnabled) {
            Log.d(createTag(tag), supplier.get());
        }
    }

    public static void logVerbose(String tag, Supplier<String> supplier) {
        if (debugEnabled) {
            Log.v(createTag(tag), supplier.get());
        }
    }

    /**
     * Example: tag "Upload" yields the fixed prefix followed by "-Upload".
     */
    private static String createTag(String tag) {
        return "OplusTrack" + "-" + tag;
    }

    /**
     * 是否开启Debug
     */
    public static void setDebug(boolean isDebug) {
        debugEnabled = isDebug;
    }
}
