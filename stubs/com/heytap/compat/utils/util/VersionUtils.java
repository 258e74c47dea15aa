// Stand-in for the maker's compat SDK: which platform release is running (Build.VERSION.SDK_INT).
package com.heytap.compat.utils.util;

import android.os.Build;

public class VersionUtils {
    public static boolean isN_MR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
