/*
 * Decides whether PC connect should be available and applies that decision to three components of
 * com.heytap.synergy. It is available only when the feature flag is present, the disable system
 * feature is absent, and the foreground user is the system user. updateComponentState writes the
 * same enabled or disabled state to all three components for the foreground user without killing
 * the app. Any exception is logged and swallowed, so a failure partway leaves the remaining
 * components as they were.
 */
package com.oplus.exsystemservice.b;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.multiuser.OplusMultiUserManager;

class PcConnectUtil {

    /**
     * Overwritten on every isSystemUser call and read only inside it.
     */
    private static int currentUserId;

    /**
     * Only the system user returns true; the multi-system clone user and every other user return
     * false, and those two branches differ only in their log line.
     */
    public static boolean isSystemUser(Context context) {
        currentUserId = ActivityManager.getCurrentUser();
        if (currentUserId == UserHandle.USER_SYSTEM) {
            Log.d("PCConnectDisable", "It's system user");
            return true;
        } else if (currentUserId == OplusMultiUserManager.getInstance().getMultiSystemUserId()) {
            Log.d("PCConnectDisable", "It's system clone:" + currentUserId);
            return false;
        } else {
            Log.d("PCConnectDisable", "It's client user:" + currentUserId);
            return false;
        }
    }

    /**
     * The disable feature overrides support, and the user check runs last; for example support
     * true, disable false and foreground user 10 gives false.
     */
    public static boolean isPcConnectSupported(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            boolean support = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.pcconnect.support");
            boolean disable = packageManager.hasSystemFeature("oplus.heysynergy.pcconnect.disable");
            Log.d("PCConnectDisable", "[isPCConnectSupport] has:" + support + ", disable:" + disable);
            if (support) {
                if (disable) {
                    return false;
                }
                if (isSystemUser(context)) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception exception) {
            Log.e("PCConnectDisable", "change state error " + exception.toString());
            return false;
        }

    }


    public static void updateComponentState(Context context) {
        try {
            boolean supportedPcConnect = isPcConnectSupported(context);
            String PC_CONNECT_PKG = "com.heytap.synergy";
            Log.d("PCConnectDisable", "[featureDisable] show:" + supportedPcConnect + ", CONTROL_CENTER_CLASSNAME:com.heytap.synergy.service.SynergyTileService");
            int state;
            if (supportedPcConnect) {
                state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {
                state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            Log.d("PCConnectDisable", "change state to " + state);
            // A context for this package acting as the foreground user makes the package manager
            // calls below apply to that user rather than to the caller's own user.
            Context pcContext = context.createPackageContextAsUser(context.getPackageName(), 0, new UserHandle(ActivityManager.getCurrentUser()));
            PackageManager pcPackageManager = pcContext.getPackageManager();

            ComponentName controlCenterComponentName = new ComponentName(PC_CONNECT_PKG, "com.heytap.synergy.service.SynergyTileService");
            // DONT_KILL_APP changes the component state without stopping a running synergy
            // process.
            pcPackageManager.setComponentEnabledSetting(controlCenterComponentName, state, PackageManager.DONT_KILL_APP);

            ComponentName sendFileActivityComponentName = new ComponentName(PC_CONNECT_PKG, "com.heytap.synergy.ui.activity.SendFileActivity");
            pcPackageManager.setComponentEnabledSetting(sendFileActivityComponentName, state, PackageManager.DONT_KILL_APP);

            ComponentName settingsActivityComponentName = new ComponentName(PC_CONNECT_PKG, "com.heytap.synergy.ui.activity.ConnectPCSettingsActivity");
            pcPackageManager.setComponentEnabledSetting(settingsActivityComponentName, state, PackageManager.DONT_KILL_APP);

            // Reads the tile service state back only to log what was actually applied.
            Log.d("PCConnectDisable", "After Setting CONTROL_CENTER_CLASSNAME: " + pcPackageManager.getComponentEnabledSetting(controlCenterComponentName));
        } catch (Exception exception) {
            Log.e("PCConnectDisable", "change state error " + exception.toString());
        }

    }
}
