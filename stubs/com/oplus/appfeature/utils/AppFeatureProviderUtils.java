// Stand-in for the maker's app feature provider: a feature is the global setting of that name;
// it is supported when set to a value other than 0.
package com.oplus.appfeature.utils;

import android.content.ContentResolver;
import android.provider.Settings;

public class AppFeatureProviderUtils {
    public static long getLong(ContentResolver resolver, String name, long def) {
        return Settings.Global.getLong(resolver, name, def);
    }

    public static boolean isFeatureSupport(ContentResolver resolver, String name) {
        return Settings.Global.getInt(resolver, name, 0) != 0;
    }
}
