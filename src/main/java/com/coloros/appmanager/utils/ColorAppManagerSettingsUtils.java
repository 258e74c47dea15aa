/*
 * Checks that every entry in a map of setting names to three-digit codes matches its expected
 * value. The hundreds digit selects System (1), Secure (2) or Global (4), the tens digit is the
 * default used when the setting is absent, and the units digit is the expected value.
 */
package com.coloros.appmanager.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Slog;

import java.util.Map;
import java.util.Set;

public class ColorAppManagerSettingsUtils {

    /**
     * 校验设置项是否满足条件
     *
     * @param settingMap 设置项，key：设置项名称  value：设置项期望值    (百位表示设置类型      十位表示默认值      个位表示期望值)
     * @return true 满足条件  false 不满足条件
     */
    public static boolean matchSettingsMap(Map<String, Integer> settingMap, Context context) {
        if (settingMap == null) {
            Slog.i("AppManager.ColorAppManagerSettingsUtils", "settingMap == null");
            // A null map means no conditions and passes. An empty map instead returns false,
            // because result never leaves its initial value.
            return true;
        }
        if (context == null) {
            Slog.i("AppManager.ColorAppManagerSettingsUtils", "context == null");
            return false;
        }

        ContentResolver cr = context.getContentResolver();
        boolean result = false;
        Set<Map.Entry<String, Integer>> set = settingMap.entrySet();
        for (Map.Entry<String, Integer> entry : set) {
            int value = entry.getValue();
            if (value < 100 || value >= 1000) {
                Slog.d("AppManager.ColorAppManagerSettingsUtils", "app set the wrong settings!" + entry.getKey() + ":" + value);
                return false;
            }

            // Example: 401 reads a Global setting with default 0 and expects 1.
            int type = value / 100;
            int defaultValue = value / 10 % 10;
            int expectValue = value % 10;

            int currentValue = -1;
            if (type == 1) {
                currentValue = Settings.System.getInt(cr, entry.getKey(), defaultValue);
            } else if (type == 2) {
                currentValue = Settings.Secure.getInt(cr, entry.getKey(), defaultValue);
            } else if (type == 4) {
                currentValue = Settings.Global.getInt(cr, entry.getKey(), defaultValue);
            } else {
                // Any other type leaves currentValue at -1, which never equals a digit, so the
                // entry fails.
                Slog.d("AppManager.ColorAppManagerSettingsUtils", "error value:" + value + " ,settings" + entry.getKey());
            }
            Slog.d("AppManager.ColorAppManagerSettingsUtils", "setting: " + entry.getKey() + "=" + currentValue + ", target=" + expectValue + ", default:" + defaultValue);
            // All entries must match: the first mismatch returns false, so the map works as an AND
            // of conditions.
            if (expectValue == currentValue) {
                result = true;
            } else {
                return false;
            }
        }

        return result;
    }
}
