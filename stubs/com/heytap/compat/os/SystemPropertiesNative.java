// Stand-in for the maker's compat SDK: system properties, handed on to the platform's SystemProperties.
package com.heytap.compat.os;

import android.os.SystemProperties;

import com.heytap.compat.utils.util.UnSupportedApiVersionException;

public class SystemPropertiesNative {
    public static String get(String key) throws UnSupportedApiVersionException {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) throws UnSupportedApiVersionException {
        return SystemProperties.get(key, def);
    }

    public static void set(String key, String value) throws UnSupportedApiVersionException {
        SystemProperties.set(key, value);
    }
}
