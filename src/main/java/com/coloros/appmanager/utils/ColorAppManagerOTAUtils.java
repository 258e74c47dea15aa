/*
 * Runs a one-shot migration on the first boot after a system upgrade. It reads three features'
 * on/off states from settings and a content provider, and records each as a startState row in the
 * app manager database. A SharedPreferences flag guards the whole run. The flag is written after
 * any call that gets past the null check, whether or not a sync ran, so later calls return at
 * once. The three init methods are independent and each ends in an insert that ignores conflicts.
 */
package com.coloros.appmanager.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Slog;

import com.coloros.appmanager.provider.AppManagerDatabaseHelper;

public class ColorAppManagerOTAUtils {

    private static final String TAG = "AppManager.ColorAppManagerOTAUtils";

    /**
     * On the first boot after an OTA upgrade, synchronizes the users' settings into the start state database once.
     * @param context passed in object
     */
    public static void initDbAfterOta(Context context) {
        if (context == null) {
            Slog.d(TAG, "initDBAfterOTAIfNeed: context is null");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_manager_preferences", Context.MODE_PRIVATE);
        boolean hasInittedDB = sharedPreferences.getBoolean("init_database_flag", false);
        if (hasInittedDB) {
            Slog.d(TAG, "initDBAfterOTAIfNeed: have flag ,no need.");
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        // isDeviceUpgrading() is true during the first boot after a system update; SDK_INT > 29
        // limits the sync to API 30 and later.
        if (packageManager.isDeviceUpgrading()) {
            if (Build.VERSION.SDK_INT > 29) {
                Slog.d(TAG, "initDBAfterOTAIfNeed: first time boot after OTA from Q ,synchronize user's data");
                syncOtaSettings(context);
            }
        } else {
            Slog.d(TAG, "initDBAfterOTAIfNeed: no ota from Q,no need.");
        }

        // The flag is set even when no upgrade was detected, so after this first call the sync is
        // never run by this method again. apply() persists it asynchronously.
        sharedPreferences.edit().putBoolean("init_database_flag", true).apply();
        Slog.d(TAG, "initDBAfterOTAIfNeed: set flag to ture");
    }

    private static void syncOtaSettings(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        initGestureSettings(context, contentResolver);
        initDirectServiceSettings(context, contentResolver);
        initFloatAssistantSettings(context, contentResolver);
    }

    private static void initGestureSettings(Context context, ContentResolver contentResolver) {
        // Stays -1 if the provider is missing, returns no rows or throws; -1 then counts only as
        // disabled.
        int gestureGuideCustomEnable = -1;
        Cursor cursor = null;
        Uri uri = Uri.parse("content://com.oppo.gestureguide/black/setting");
        try {
            // Only the row with id 1 is read, and from it only the open_type column.
            cursor = contentResolver.query(uri, null, "id = 1", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                gestureGuideCustomEnable = cursor.getInt(cursor.getColumnIndex("open_type"));
            }
        } catch (Exception e) {
            Slog.w(TAG, "exception while read content://com.oppo.gestureguide/black/setting");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        int swipScreenEnable = Settings.System.getInt(contentResolver, "oppo_aon_gesture_swip_screen_state", 0);

        int supportGestureWakeUp = Settings.Secure.getInt(contentResolver, "oppo_gesture_wake_up_arouse", 0);

        // The feature is enabled if any of the three sources is 1. For example, provider -1, swipe
        // 0 and wake-up 1 give 1, while all zeros give 0.
        int gestureEnable = (swipScreenEnable == 1 || gestureGuideCustomEnable == 1 || supportGestureWakeUp == 1) ? 1 : 0;
        Slog.d(TAG, "initGestureSettingsAfterOTA: gestureGuideCustomEnable == " + gestureGuideCustomEnable
                + " , swipScreenEnable == " + swipScreenEnable + " , supportGestureWakeUp == " + supportGestureWakeUp);

        saveStartState(context, "com.coloros.gesture", gestureEnable);
    }

    private static void initDirectServiceSettings(Context context, ContentResolver contentResolver) {
        int result = Settings.System.getInt(contentResolver, "direct_service_field", 0);
        Slog.d(TAG, "initColorDirectServiceSettingsAfterOTA: result == " + result);
        // The raw setting value is stored as the start state with no mapping, defaulting to 0 when
        // the setting is absent; the float assistant below does the same.
        saveStartState(context, "com.coloros.colordirectservice", result);
    }

    private static void initFloatAssistantSettings(Context context, ContentResolver contentResolver) {
        int result = Settings.System.getInt(contentResolver, "floating_ball_switch", 0);
        Slog.d(TAG, "initColorFloatAssistantSettingsAfterOTA: result == " + result);
        saveStartState(context, "com.coloros.floatassistant", result);
    }

    private static void insertStartState(Context context, String packageName, int status, int strategy) {
        SQLiteDatabase sqLiteDatabase = AppManagerDatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("packageName", packageName);
            contentValues.put("startState", status);
            // With CONFLICT_IGNORE, an insert that would break a table constraint is skipped
            // rather than replacing the existing row, so prior start states are kept.
            sqLiteDatabase.insertWithOnConflict("settings_table", null, contentValues, strategy);
        } catch (Exception e) {
            // Insert failures are only logged; the remaining features still run and the caller
            // still sets its flag.
            Slog.d(TAG, "put: error !! can not insert !!");
        }
    }

    private static void saveStartState(Context context, String packageName, int status) {
        insertStartState(context, packageName, status, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
