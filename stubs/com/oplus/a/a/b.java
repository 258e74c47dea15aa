// Stand-in for the maker's app-feature reader (obfuscated name): whether an app feature is on, read
// like the maker's feature reader (the global setting of that name, 1 or 0, off when not set).
package com.oplus.a.a;

import android.content.ContentResolver;

import com.oplus.feature.util.FeatureReader;

public class b {
    public static boolean a(ContentResolver resolver, String feature) {
        return FeatureReader.getBoolean(resolver, feature, false);
    }
}
