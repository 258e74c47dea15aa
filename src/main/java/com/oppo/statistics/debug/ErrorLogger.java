package com.oppo.statistics.debug;

import android.util.Log;

/**
 * Writes the SDK's caught exceptions to the log under the caller's tag.
 */
public class ErrorLogger {
    public static void log(String tag, Exception e) {
        Log.e(tag, "statistics error", e);
    }
}
