package com.oplus.statistics.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The SDK's recorders watch other apps, which takes the usage stats permission.
 */
public class PermissionUtil {
    public static boolean isSupported(Context context) {
        return context.checkSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
