// Stand-in for the maker's switchable log: writes to the platform log when the given switch is on.
package com.oplus.util;

import android.util.Log;

public class OplusLog {
    public static void d(boolean on, String tag, String msg) {
        if (on) {
            Log.d(tag, msg);
        }
    }

    public static void e(boolean on, String tag, String msg) {
        if (on) {
            Log.e(tag, msg);
        }
    }

    public static void e(boolean on, String tag, String msg, Throwable tr) {
        if (on) {
            Log.e(tag, msg, tr);
        }
    }
}
