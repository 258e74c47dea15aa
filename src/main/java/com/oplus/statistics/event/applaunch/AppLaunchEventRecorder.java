/*
 * Registers one uid-importance listener with ActivityManager, using foreground importance as the
 * cutoff. Each callback at foreground or a more important level resolves the uid to a package name
 * and reports an app_launch event under the os_launch tag through EventReporter.report.
 */
package com.oplus.statistics.event.applaunch;

import android.app.ActivityManager;
import android.content.Context;

import com.oplus.statistics.EventReporter;
import com.oplus.statistics.event.BaseEventRecorder;
import com.oplus.statistics.util.TrackLogger;

import java.util.Collections;

/**
 * Records app launches: each time an app's uid comes to the foreground, an "app_launch" event
 * with the app's package name is reported.
 */
public class AppLaunchEventRecorder extends BaseEventRecorder {
    private static final String TAG = "AppLaunchEventRecorder";
    private static final String LOG_TAG = "os_launch";
    private static final String EVENT_ID = "app_launch";
    private static final int FOREGROUND = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

    @Override
    public void register(Context context) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        activityManager.addOnUidImportanceListener((uid, importance) -> {
            // A lower importance value means more important. This guard drops any callback above
            // IMPORTANCE_FOREGROUND, such as a visible or background change.
            if (importance > FOREGROUND) {
                return;
            }
            String pkgName = context.getPackageManager().getNameForUid(uid);
            TrackLogger.logDebug(TAG, () -> "launch of " + pkgName);
            // When getNameForUid finds no name the launch is still logged, but no event is
            // reported.
            if (pkgName != null) {
                EventReporter.report(LOG_TAG, EVENT_ID, Collections.singletonMap("pkg_name", pkgName));
            }
        }, FOREGROUND);
    }
}
