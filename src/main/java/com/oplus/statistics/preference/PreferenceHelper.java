package com.oplus.statistics.preference;

import android.content.Context;

/**
 * The SDK's stored values, in its own shared preferences.
 */
public class PreferenceHelper {
    private static final String PREFERENCES = "oplus_statistics";
    private static final String KEY_SSOID = "ssoid";
    /** The ssoid of a device without a signed-in account. */
    private static final String DEFAULT_SSOID = "0";

    public static String getSsoid(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_SSOID, DEFAULT_SSOID);
    }
}
