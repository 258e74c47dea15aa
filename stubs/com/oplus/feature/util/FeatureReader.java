// Stand-in for the maker's feature reader: a feature flag is the global setting of that name
// (1 or 0), the default when it is not set.
package com.oplus.feature.util;

import android.content.ContentResolver;
import android.provider.Settings;

public class FeatureReader {
    public static boolean getBoolean(ContentResolver resolver, String name, boolean def) {
        return Settings.Global.getInt(resolver, name, def ? 1 : 0) != 0;
    }
}
