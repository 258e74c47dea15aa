// Stand-in for the maker's long-screenshot helper: long screenshots are installed when the
// screenshot app is (in any state).
package com.oplus.screenshot;

import android.content.Context;
import android.content.pm.PackageManager;

public class OplusLongshotUtils {
    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.coloros.screenshot", PackageManager.MATCH_DISABLED_COMPONENTS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
