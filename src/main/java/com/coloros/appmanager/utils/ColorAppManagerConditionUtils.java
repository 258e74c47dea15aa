/*
 * Provides two static checks that decide whether a device condition holds. One checks whether a
 * package's installed state matches an expected 0/1 flag. The other checks whether a system,
 * secure or global setting equals an expected digit packed into a three-digit code. Both return
 * false rather than throwing on a null context, an empty name or an out-of-range code.
 */
package com.coloros.appmanager.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Slog;

public class ColorAppManagerConditionUtils {

    private static final String TAG = "AppManager.ColorAppManagerConditionUtils";

    // value: 1 = expected installed, 0 = expected not installed
    public static boolean matchPackageState(Context context, String packageName, int value) {
        if (context == null) {
            Slog.i(TAG, "context == null");
            return false;
        }
        if (TextUtils.isEmpty(packageName)) {
            Slog.i(TAG, "settingMap == null");
            return false;
        }
        // Any flag other than 0 or 1 is rejected before the package lookup.
        if (value != 1 &&
                value != 0) {
            Slog.d(TAG, "app set the wrong value!" + packageName + ":" + value);
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // Flags 0 means only existence is checked. An absent package normally surfaces as
            // NameNotFoundException rather than null, and both paths treat it as not installed.
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                if (value == 1) {
                    Slog.d(TAG, "can find package:" + packageName + " value:" + value);
                    return true;
                } else {
                    Slog.d(TAG, "can find package:" + packageName + " value:" + value);
                    return false;
                }
            } else {
                Slog.d(TAG, "can't find package:" + packageName + " value:" + value);
                if (value == 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Slog.d(TAG, "can't find package:" + packageName + " value:" + value);
            if (value == 0) {
                return true;
            }
        }
        return false;
    }

    // settingsValue digits: type (1 system, 2 secure, 4 global), default value, expected value
    public static boolean matchSettingValue(Context context, String settingsName, int settingsValue) {
        if (context == null) {
            Slog.i(TAG, "context == null");
            return false;
        }
        if (TextUtils.isEmpty(settingsName)) {
            Slog.i(TAG, "settingMap == null");
            return false;
        }
        // Only three-digit codes from 100 to 999 are accepted.
        if (settingsValue < 100 || settingsValue >= 1000) {
            Slog.d(TAG, "app set the wrong settings!" + settingsName + ":" + settingsValue);
            return false;
        }
        ContentResolver cr = context.getContentResolver();

        // Example: 211 gives type 2 (Secure), default 1 and expected 1, so a secure setting that
        // was never written reads as 1 and matches.
        int type = settingsValue / 100;
        int defaultValue = settingsValue / 10 % 10;
        int value = settingsValue % 10;

        int result = -1;
        if (type == 1) {
            result = Settings.System.getInt(cr, settingsName, defaultValue);
        } else if (type == 2) {
            result = Settings.Secure.getInt(cr, settingsName, defaultValue);
        } else if (type == 4) {
            result = Settings.Global.getInt(cr, settingsName, defaultValue);
        } else {
            // Types 3 and 5 to 9 leave result at -1, which no single digit equals, so the method
            // returns false.
            Slog.d(TAG, "error value:" + settingsValue + " ,settings" + settingsName);
        }

        if (value == result) {
            return true;
        } else {
            return false;
        }
    }
}
