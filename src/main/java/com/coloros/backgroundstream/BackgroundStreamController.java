/*
 * Turns the background-stream quick settings tile component on or off depending on whether the
 * device supports the feature. Support needs three checks in order: a system feature flag, the
 * switch in the config manager's current config, and the mirage window manager reporting support;
 * the && short-circuits, so later checks run only when earlier ones pass. enableTileService hands
 * the context to the config manager before checking and, when supported, seeds the default config
 * if no saved config file exists. One instance is shared through a lazily created singleton.
 */
package com.coloros.backgroundstream;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.oplus.backgroundstream.BackgroundStreamConfigManager;
import com.oplus.backgroundstream.OplusBackgroudStreamRUSConfig;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.miragewindow.OplusMirageWindowManager;

import java.io.File;

public class BackgroundStreamController {
    private static final String TAG = "OplusBackgroundStreamController";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance, and
     * the second null check inside the lock stops two threads from each creating one.
     */
    private static volatile BackgroundStreamController sInstance;

    private BackgroundStreamController() {
    }

    public static BackgroundStreamController getInstance() {
        if(sInstance == null) {
            synchronized (BackgroundStreamController.class) {
                if (sInstance == null) {
                    sInstance = new BackgroundStreamController();
                }
            }
        }
        return sInstance;
    }

    /**
     * Disables the tile without running the support checks; any failure is logged and swallowed.
     */
    public void disableTileService(Context context) {
        Log.d(TAG, "disableOplusBackgroundStreamTileService");
        try {
            PackageManager pm = context.getPackageManager();
            Log.d(TAG, "not support background stream by RUS update");
            // DONT_KILL_APP keeps this process running while the component state changes.
            pm.setComponentEnabledSetting(new ComponentName(context, OplusBackgroundStreamTileService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "disableOplusBackgroundStreamTileService Exception");
        }
    }

    public void enableTileService(Context context) {
        Log.d(TAG, "enabledOplusBackgroundStreamTileService");
        BackgroundStreamConfigManager.getInstance().setContext(context);
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName component = new ComponentName(context, OplusBackgroundStreamTileService.class);
            // The component state is written on every call, so a device that stops passing the
            // checks has its tile turned off again.
            if (isBackgroundStreamSupported()) {
                Log.d(TAG, "support background stream");
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // The default config is seeded only on the supported path; an unsupported device
                // never reaches it from here.
                initRusData(context);
            } else {
                Log.d(TAG, " is not support background stream");
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "enabledOplusBackgroundStreamTileService Exception");
        }
    }

    private boolean isFeatureEnabled() {
        try {
            // A RuntimeException from the feature lookup counts as unsupported.
            boolean isAvailable = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.background_stream_tileservice_enabled");
            Log.d(TAG, "hasFeature ? : " + isAvailable);
            return isAvailable;
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.d(TAG, "hasFeature ? : RuntimeException");
            return false;
        }
    }

    private boolean isRusSupported() {
        // Nothing is caught here: an exception propagates to the handler in enableTileService, and
        // the component state is then left unchanged.
        boolean isRUSSupported = BackgroundStreamConfigManager.getInstance().getConfig().getBgStreamSwitch();
        Log.d(TAG, "isRUSSupport ? : " + isRUSSupported);
        return isRUSSupported;
    }

    private boolean isMirageSupported() {
        boolean isMirageSupported;
        try {
            isMirageSupported = OplusMirageWindowManager.getInstance().isSupportBgs();
            Log.d(TAG, "isSupportMirage ? : " + isMirageSupported);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            Log.d(TAG, "isSupportMirage ? : NoSuchMethodError");
            return false;
        }
        return isMirageSupported;
    }


    private boolean isBackgroundStreamSupported() {
        boolean isSupport = isFeatureEnabled() && isRusSupported() && isMirageSupported();
        Log.d(TAG, "is SupportBackgroundStream ? : " + isSupport);
        return isSupport;
    }

    public void initRusData(Context context) {
        Log.d(TAG, "initRUSData()");
        // The path is resolved inside the app's data directory.
        File configFile = new File(context.getDataDir(), "app_config/sys_background_stream_config.xml");

        OplusBackgroudStreamRUSConfig config = new OplusBackgroudStreamRUSConfig();

        // An existing file is left as it is; only its absence loads the default config and
        // installs it in the manager.
        if (!configFile.exists()) {
            Log.d(TAG, "config file : " + configFile.toString() + "is not exit. start to initRUSData");
            config = BackgroundStreamConfigManager.getInstance().readDefaultConfig();
            BackgroundStreamConfigManager.getInstance().setConfig(config);
        } else {
            Log.d(TAG, "config file : " + configFile.toString() + "is exit. not start to initRUSData");

        }

    }
}
