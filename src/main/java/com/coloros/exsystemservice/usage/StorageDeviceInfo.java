/*
 * Holds platform facts read at construction. Loading storage details is a stub that logs and
 * reports success.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.os.SystemProperties;
import android.text.format.Time;
import android.util.Slog;

public class StorageDeviceInfo {
    private Context context = null;
    private String extraInfo = null;
    private Object lock = null;
    boolean loaded = false;
    private boolean mtkPlatform = false;
    private Time time = new Time();
    private boolean debugBuild = false;

    public boolean loadStorageDeviceInfo() {
        Slog.d("OplusUsageService", "loadStorageDeviceInfo is stub in OppoExSystemService APK");
        return true;
    }

    public StorageDeviceInfo(Context ctx) {
        this.context = ctx;
        // True when the board platform property starts with "mt" in any case; the "unknown"
        // default gives false. debugBuild is true only for "userdebug" builds.
        this.mtkPlatform = SystemProperties.get("ro.board.platform", "unknown").toLowerCase().startsWith("mt");
        String buildType = SystemProperties.get("ro.build.type");
        this.debugBuild = "userdebug".equals(buildType);
    }
}
