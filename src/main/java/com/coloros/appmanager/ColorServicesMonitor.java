/*
 * Reacts to system broadcasts for the update flow. Screen-off records a timestamp on a background
 * thread. Unlock runs a chain of checks that may ask the update or SAU packages to show a dialog.
 * Package-added forwards the new package name to ColorServicesInfoManager, and a config-update
 * broadcast makes it reload external data. Every prompt on the unlock path is gated on uptime,
 * battery level, local hour, network type or stored settings, and is sent only while the
 * foreground activity belongs to the default home package. registerReceivers must be called before
 * any of these broadcasts can arrive.
 */
package com.coloros.appmanager;

import android.app.OplusActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class ColorServicesMonitor {
    private static final String TAG = "AppManager.ColorServicesMonitor";

    /**
     * Supplies the content resolver for the settings reads in the unlock path and the package
     * manager for resolving the home package.
     */
    private Context appContext = null;

    public ColorServicesMonitor(Context context) {
        this.appContext = context;
    }

    /**
     * Both registrations share one receiver and require the sender to hold the component-safe
     * permission. Package-added gets its own filter because a filter with a data scheme rejects
     * intents that carry no data, so the screen-off, unlock and config actions would stop matching
     * if they were combined with it.
     */
    public void registerReceivers() {
        // register screen-off and package-added receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ACTION_ROM_UPDATE_CONFIG_SUCCESS);
        appContext.registerReceiver(screenOffReceiver, filter, OPPO_OTA_PERMISSION, null);

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        appContext.registerReceiver(screenOffReceiver, packageFilter, OPPO_OTA_PERMISSION, null);
    }

    /**
     * 86,400,000 ms is 24 hours, the minimum gap between two install-dialog prompts.
     */
    private static final long ONE_DAY_TIME = 86400000L;
    /**
     * 43,200,000 ms is 12 hours, the minimum gap between two SAU modem-dialog prompts.
     */
    private static final long HALF_DAY_TIME = 43200000L;
    /**
     * A battery percentage below this skips all unlock prompts: level 19 skips them, level 20 lets
     * them proceed.
     */
    private static final int LOW_BATTERY_POWER = 20;
    private static final String COLOROS_APPMANAGER_LAST_SCREENOFF = "com.coloros.appmanager.last_screenoff";
    private static final String PERSIST_LAST_SCREENOFF = "persist.sys.ota.last_screenoff";
    private static final String PERSIST_OTA_DOWNLOADED = "persist.sys.ota.downloaded";
    private static final String PERSIST_SAU_DOWNLOADED = "persist.sys.sau.downloaded";
    private static final String STATISTIC_OTA_DETECTED_STATUS = "com.oppo.ota.detected_status";
    private static final String STATISTIC_OTA_DOWNLOADED_STATUS = "com.oppo.ota.downloaded_status";
    private static final String OPPO_OTA_PERMISSION = "oppo.permission.OPPO_COMPONENT_SAFE";
    private static final String ACTION_ROM_UPDATE_CONFIG_SUCCESS = "oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    private static final String ROM_UPDATE_CONFIG_LIST = "ROM_UPDATE_CONFIG_LIST";
    private static final String SYS_APPMANAGER_CONFIG = "sys_appmanager_config";
    private static final String ACTION_START_OTA_QUESTIONNAIRE = "oplus.intent.action.START_OTA_QUESTIONNAIRE";

    // network states returned by getNetworkState
    private static final int NETWORK_STATE_NONE = 0;
    private static final int NETWORK_STATE_MOBILE = 2;
    private static final int NETWORK_STATE_WIFI = 3;

    /**
     * Dispatches on the intent action; any action not matched below is ignored.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // The timestamp write runs off the receiver's thread, and recordScreenOffTime
                // starts a further thread to do the actual writes.
                Runnable screenOffRunnable = new ScreenOffRunnable(context);
                Thread screenOffThread = new Thread(screenOffRunnable);
                screenOffThread.start();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Log.d(TAG,"get keyguard unlock broadcast");
                // elapsedRealtime counts from boot, so an unlock within the first 30,000 ms after
                // boot is ignored; for example, 25,000 returns at once.
                long systemTime = SystemClock.elapsedRealtime();
                if (systemTime < 30 * 1000) { //cold start
                    return;
                }

                // Returning here also skips the questionnaire and the data-network prompts, not
                // only the update prompts.
                if (isBatteryLow(context)) {
                    Log.d(TAG,"power low, do not notify ota");
                    return;
                }

                // The questionnaire check returns normally whether or not it sends anything, so
                // the checks below always run after it.
                showOtaQuestionnaire(context);

                // Wall-clock time is read once and reused for the data-notify comparison and both
                // dialog intervals.
                long currentTime = System.currentTimeMillis();

                int detectedState = Settings.Secure.getInt(appContext.getContentResolver(),
                        STATISTIC_OTA_DETECTED_STATUS, 0);
                Log.d(TAG,"get keyguard unlock broadcast, detectedState : " + detectedState);
                // A detected status of 1 asks for the download dialog when home is in front. A
                // failure to read the top activity returns from the whole handler, so the network
                // and downloaded checks below are skipped too.
                if (detectedState == 1){
                    OplusActivityManager oam = new OplusActivityManager();
                    ComponentName cn;
                    try{
                        cn = oam.getTopActivityComponentName();
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d(TAG,"get top package name failed");
                        return;
                    }
                    String topPackage = cn.getPackageName();
                    Log.d(TAG,"top=" + topPackage);

                    if (isHomePackage(topPackage)) {
                        Intent showDownloadDialog = new Intent("oppo.intent.action.OTA_SHOW_DOWNLOAD_DIALOG");
                        showDownloadDialog.setPackage("com.oppo.ota");
                        context.sendBroadcast(showDownloadDialog);
                        Log.i(TAG, "show download notify!");
                    }
                }else {
                    Log.i(TAG, "not close data type choose item!");
                }

                // Only a mobile connection leads to the data-network notice; Wi-Fi, including
                // Wi-Fi alongside mobile, and no network both skip it.
                int netWorkState = getNetworkState(context);
                Log.d(TAG, "netWorkState: " + netWorkState);
                if (netWorkState == NETWORK_STATE_MOBILE) {
                    long dataNotifyTime = Settings.Global.getLong(appContext.getContentResolver(),
                            "data_network_notify_dialog_time_global", 0);
                    Log.i(TAG,"dataNotifyTime(" + dataNotifyTime + ")");
                    // A stored time of 0 means nothing is scheduled; otherwise the notice fires
                    // once the clock reaches it, e.g. stored 1,000 and current 1,500 sends it.
                    // Unlike the earlier block, a failed top-activity read here leaves cn null and
                    // carries on instead of returning.
                    if (dataNotifyTime != 0 && currentTime >= dataNotifyTime) {
                        Log.i(TAG, "data network notify currentTime(" + currentTime + ") more than dataNotifyTime(" + dataNotifyTime +")");
                        OplusActivityManager oam = new OplusActivityManager();
                        String topPackage = "";
                        ComponentName cn = null;
                        try{
                            cn = oam.getTopActivityComponentName();
                        }catch (Exception e){
                            Log.d(TAG,"get top package name failed");
                            e.printStackTrace();
                        }
                        if (cn != null) {
                            topPackage = cn.getPackageName();
                            Log.d(TAG, "data notify top=" + topPackage);
                            if (isHomePackage(topPackage)) {
                                Intent dataNotifyIntent = new Intent();
                                dataNotifyIntent.setPackage("com.oppo.ota");
                                dataNotifyIntent.setAction("oppo.intent.action.DATA_NETWORK_NOTIFY_ACTION");
                                context.sendBroadcast(dataNotifyIntent, OPPO_OTA_PERMISSION);
                                Log.i(TAG, "show data network notify dialog!");
                            }
                        }
                    }else {
                        Log.i(TAG, "data network notify time is not come or don`t need to show, please wait!");
                    }
                }else {
                    Log.i(TAG, "not data network!");
                }

                // The setting decides first: a value of 1 yields "true"; anything else falls back
                // to the persistent system property, which defaults to "false".
                String isSystemDownloaded;
                if (Settings.System.getInt(appContext.getContentResolver(), STATISTIC_OTA_DOWNLOADED_STATUS, 0) == 1) {
                    isSystemDownloaded = "true";
                } else {
                    isSystemDownloaded = "false";
                }
                if ("false".equals(isSystemDownloaded)) {
                    isSystemDownloaded = SystemProperties.get(PERSIST_OTA_DOWNLOADED, "false");
                }
                String isSauDownloaded = SystemProperties.get(PERSIST_SAU_DOWNLOADED, "false");
                Log.d(TAG, "jzk get keyguard unlock broadcast, isOtaDownloaded:" + isSystemDownloaded + ", isSauDownloaded=" + isSauDownloaded);
                // A system download takes precedence; the SAU branch is tried only when no system
                // download is flagged.
                if (!TextUtils.isEmpty(isSystemDownloaded) && isSystemDownloaded.equals("true")) {
                    long lastShowTime = ColorAppManagerService.getLastInstallDialogTime();
                    // A stored time ahead of the clock would make the difference below negative
                    // and keep the prompt blocked until the clock passed it, so the stored time is
                    // reset through setLastInstallDialogTime and this unlock is skipped.
                    if (currentTime < lastShowTime) {
                        Log.i(TAG, "currentTime(" + currentTime + ") less than lastShowTime(" + lastShowTime + ")");
                        ColorAppManagerService.setLastInstallDialogTime();
                        return;
                    }
                    // For example, with the last show at 0, a current time of 86,399,999 skips,
                    // and 86,400,000 proceeds.
                    if (currentTime - lastShowTime < ONE_DAY_TIME) {
                        Log.i(TAG, "not enough 24 hours:" + lastShowTime);
                        return;
                    }
                    Date date= new Date();
                    int hour = date.getHours();
                    // Local hours 2, 3 and 4 are quiet; an unlock at 5:00 passes this check.
                    if (hour >= 2 && hour < 5) {
                        Log.d(TAG,"not in show dialog time");
                        return;
                    }

                    OplusActivityManager oam = new OplusActivityManager();
                    ComponentName cn;
                    try{
                        cn = oam.getTopActivityComponentName();
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d(TAG,"get top package name failed");
                        return;
                    }
                    String topPackage = cn.getPackageName();
                    Log.d(TAG,"top=" + topPackage);

                    if (isHomePackage(topPackage)) {
                        // The stored time is updated only when the dialog is actually sent, so an
                        // attempt blocked by the hour or the top app does not restart the 24-hour
                        // wait.
                        ColorAppManagerService.setLastInstallDialogTime();
                        Intent warningDialogIntent = new Intent("oppo.intent.action.OTA_SHOW_WARNING_DIALOG");
                        warningDialogIntent.setPackage("com.oppo.ota");
                        warningDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.sendBroadcast(warningDialogIntent, OPPO_OTA_PERMISSION);
                        Log.i(TAG, "show installOrRootRepair dialog!");
                    } else {
                        Log.i(TAG, "not allow show warning dialog: not home process");
                        return;
                    }
                } else if (!TextUtils.isEmpty(isSauDownloaded) && isSauDownloaded.equals("true")) {
                    // Uses the same gating as the install dialog, but with its own stored time and
                    // a 12-hour gap.
                    long lastShowTime = ColorAppManagerService.getLastSauModemDialogTime();
                    if (currentTime < lastShowTime) {
                        Log.i(TAG, "sau currentTime(" + currentTime + ") less than lastShowTime(" + lastShowTime + ")");
                        ColorAppManagerService.setLastSauModemDialogTime();
                        return;
                    }
                    if (currentTime - lastShowTime < HALF_DAY_TIME) {
                        Log.i(TAG, "sau dialog interval not enough:" + lastShowTime);
                        return;
                    }
                    Date date = new Date();
                    int hour = date.getHours();
                    if (hour >= 2 && hour < 5) {
                        Log.d(TAG,"not in sau modem show dialog time");
                        return;
                    }

                    OplusActivityManager oam = new OplusActivityManager();
                    ComponentName cn;
                    try{
                        cn = oam.getTopActivityComponentName();
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d(TAG,"get top package name failed");
                        return;
                    }
                    String topPackage = cn.getPackageName();
                    Log.d(TAG,"top=" + topPackage);

                    if (isHomePackage(topPackage)) {
                        ColorAppManagerService.setLastSauModemDialogTime();
                        Intent modemDialogIntent = new Intent("oppo.intent.action.SAU_SHOW_MODEM_DIALOG");
                        modemDialogIntent.setPackage("com.coloros.sau");
                        // The SAU prompt starts a service instead of sending a broadcast, and no
                        // permission is attached.
                        context.startService(modemDialogIntent);
                        Log.i(TAG, "try to show sau modem dialog!");
                    } else {
                        Log.i(TAG, "not allow show warning dialog: not home process");
                        return;
                    }
                }

            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Log.d(TAG, "receive :" + Intent.ACTION_PACKAGE_ADDED);
                // A package: URI carries the package name as its scheme-specific part.
                String pkgName = intent.getData().getSchemeSpecificPart();
                if (pkgName != null) {
                    ColorServicesInfoManager.getInstance().onPackageAdded(pkgName);
                }
            } else if (ACTION_ROM_UPDATE_CONFIG_SUCCESS.equals(action)) {
                Log.d(TAG, "receive :" + action);
                ArrayList<String> configList = intent.getStringArrayListExtra(ROM_UPDATE_CONFIG_LIST);
                // The external data is reloaded only when the updated list names this module's
                // config key.
                if (configList != null && configList.size() > 0 && configList.contains(SYS_APPMANAGER_CONFIG)) {
                    ColorServicesInfoManager.getInstance().loadExternalData();
                }
            }
        }
    };

    /**
     * Wi-Fi wins whenever it is connected or connecting, even if mobile data is up too; mobile is
     * reported only without Wi-Fi. No active network, or one marked unavailable, gives
     * NETWORK_STATE_NONE. A missing per-type NetworkInfo counts as UNKNOWN.
     */
    private static int getNetworkState(Context context){
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info==null || !info.isAvailable()){
            return NETWORK_STATE_NONE;
        }

        // wifi connect
        NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        State wifi = networkInfo==null? State.UNKNOWN :networkInfo.getState();

        // data connect
        networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        State mobile = networkInfo==null? State.UNKNOWN:networkInfo.getState();

        if (wifi==State.CONNECTED || wifi==State.CONNECTING){  // wifi connect
            return NETWORK_STATE_WIFI;
        }else if (mobile==State.CONNECTED || mobile==State.CONNECTING){  // data connect
            return NETWORK_STATE_MOBILE;
        }

        return NETWORK_STATE_NONE;
    }

    public static boolean isBatteryLow(Context context) {
        int batteryLevel = 0;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the current sticky battery intent without leaving a
        // registration behind. A missing intent or level leaves 0, which counts as low.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter, OPPO_OTA_PERMISSION, null);
        if (batteryStatus != null) {
            batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return batteryLevel < LOW_BATTERY_POWER;
    }

    /**
     * Resolves the default activity for the HOME category and falls back to the fixed launcher
     * package when nothing resolves or the result lacks activityInfo or a package name.
     */
    private String getHomePackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo homeInfo = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String homePackage = homeInfo != null && homeInfo.activityInfo != null ? homeInfo.activityInfo.packageName
                : "com.oppo.launcher";

        if (homePackage == null)
            homePackage = "com.oppo.launcher";
        return homePackage;
    }

    /**
     * Home is resolved anew on every call, so a change of default launcher takes effect at once; a
     * null name never matches.
     */
    public boolean isHomePackage(String packageName) {
        String homePackage = getHomePackageName(appContext);

        return (packageName != null && packageName.equals(homePackage));
    }

    /**
     * Carries the broadcast's context to the background thread that records the screen-off time.
     */
    private class ScreenOffRunnable implements Runnable {
        private Context context;

        public ScreenOffRunnable(Context context) {
            super();
            this.context = context;
        }

        public void run() {
            recordScreenOffTime(context);
        }
    }

    /**
     * Writes the wall-clock time to a persistent system property and a system setting, reading the
     * clock separately for each. A failure on the property is caught so the setting write still
     * runs.
     */
    public void recordScreenOffTime(final Context context) {
        Thread recordThread = new Thread() {
            public void run() {
                super.run();
                try {
                    SystemProperties.set(PERSIST_LAST_SCREENOFF,
                            String.valueOf(System.currentTimeMillis()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This write is outside the try, so an exception here ends the thread without
                // being caught.
                Settings.System.putString(context.getContentResolver(),
                        COLOROS_APPMANAGER_LAST_SCREENOFF,
                        String.valueOf(System.currentTimeMillis()));

            };
        };
        recordThread.start();
    }

    /**
     * Runs only when the secure setting is positive; a missing setting reads as -1, and a read
     * failure returns quietly.
     */
    private void showOtaQuestionnaire(Context context){
        // check whether the questionnaire is requested
        int value = -1;
        try{
            value = Settings.Secure.getInt(context.getContentResolver(),"settings_need_start_ota_questionnaire",-1);
        }catch (Exception e){
            Log.d(TAG,"checkStartOtaQuestionnaire get settings_need_start_ota_questionnaire failed");
            return;
        }

        if (value <= 0){
            return;
        }

        // check time
        Date date= new Date();
        int hour = date.getHours();
        // Uses the same quiet hours (2 through 4) as the update dialogs.
        if (hour >= 2 && hour < 5) {
            Log.d(TAG,"checkStartOtaQuestionnaire not in show dialog time");
            return;
        }

        // check top package
        OplusActivityManager oam = new OplusActivityManager();
        ComponentName cn;
        try{
            cn = oam.getTopActivityComponentName();
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"checkStartOtaQuestionnaire get top package name failed");
            return;
        }
        String topPackage = cn.getPackageName();
        Log.d(TAG,"checkStartOtaQuestionnaire top = " + topPackage);
        if (isHomePackage(topPackage)) {
            Intent questionnaireIntent = new Intent(ACTION_START_OTA_QUESTIONNAIRE);
            questionnaireIntent.setPackage("com.oppo.ota");
            questionnaireIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(questionnaireIntent, OPPO_OTA_PERMISSION);
            Log.i(TAG, "checkStartOtaQuestionnaire success!");
        }
    }
}
