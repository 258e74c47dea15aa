package com.coloros.exsystemservice.additional;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OplusBaseEnvironment;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.Slog;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oplus.util.OplusStatistics;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaiChannelManager {
    private static final String TAG = "PAIChannel";
    private static final String PAI_REPORT_EVENT_NAME = "pai_pkg";
    private static final String PAI_REPORT_TAG_NAME = "google_data";
    private static final String PAI_AUTO_INSTALL = "android.autoinstalls.config.action.PLAY_AUTO_INSTALL";
    /**
     * Optional region file; each line is "package:channelFile", read by readChannelMap into
     * channelPackages.
     */
    private static final String channelConfigPath = OplusBaseEnvironment.getMyRegionDirectory() + "/applist/channel_config.txt";
    /**
     * Handler message codes; the message obj is the channel file name to delete from channelDir.
     */
    private static final int PACKAGE_MSG_DELTIME  = 3001;
    private static final int CHANNEL_MSG_COPIED   = 3002;
    /**
     * Delay in ms between lookups of the config package, and the cap on how many lookups are made.
     */
    private static final int CHANNEL_MSG_COPY_RETRY_DURATION = 3000;
    private static final int CHANNEL_MSG_COPY_RETRY_COUNT = 12;
    private static final int CHANNEL_MSG_GET_PAI_PKG = 3004;
    private final static int CHANNEL_MSG_REPORT  = 3005;
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week, which still fits in an int.
     */
    private final static int CHANNEL_MSG_REPORT_DURATION = 7 * 24 * 60 * 60 * 1000;
    /**
     * Delay in ms before reporting when nothing is pending and every listed package is already
     * installed.
     */
    private final static long CHANNEL_MSG_REPORT_SHORT_DELAY = 30000L;
    /**
     * Status values written to persist.sys.pai.status when no setup session is pending (600), and
     * when in addition all listed packages are installed (650).
     */
    private static final int PAI_DEF_STATUS = 600;
    private static final int PAI_DLFINISH_DEF_STATUS = 650;

    private Context context;
    /**
     * Counts lookups of the config package; it is never reset, so the retry cap holds for the
     * lifetime of this object.
     */
    private int retryCount = 0;
    /**
     * Base directory that relative channel file names resolve against, both when writing and when
     * deleting.
     */
    private String channelDir;
    private ChannelHandler handler;
    /**
     * Package that answers the auto-install broadcast action; null or empty until the lookup
     * succeeds.
     */
    private String stubPackage;
    /**
     * sourceDir of stubPackage; a path under the data directory means an updated copy of the
     * package is installed.
     */
    private String stubApkPath;
    // Map name is <PackageName, ChannelFileName>.
    private ArrayMap<String, String> channelPackages = new ArrayMap<>(3);
    // For pai1.0 <SessionID, PkgAppName-FinishedStatus>.
    private SparseArray<AbstractMap.SimpleEntry<String, Boolean>> sessionStates = new SparseArray<>();
    /**
     * Non-null only while registered with the PackageInstaller; the null check keeps the callback
     * from being registered twice.
     */
    private PaiSessionCallback sessionCallback;
    // This value is true mean channel has been copied~ or set false.
    private AtomicBoolean channelCopied = new AtomicBoolean(false);
    /**
     * Entries parsed from the config package's XML; it is cleared only when that package is
     * reinstalled, and re-read elsewhere only when empty.
     */
    private ArrayList<AutoInstallEntry> autoInstallList = new ArrayList<>();
    /**
     * Non-"google" packages from autoInstallList; kept only when no channel info was scanned, and
     * then used by readStubApkChannels.
     */
    private ArrayList<String> thirdPartyPackages = new ArrayList<>();


    public PaiChannelManager(Context context, Looper looper) {
        this.context = context;
        this.handler = new ChannelHandler(looper);

        try {
            // SystemProperties.get returns the given default when the property is unset; the catch
            // applies the same default if the call throws.
            channelDir = SystemProperties.get("ro.preinstall.path", "/data/etc/appchannel");
        } catch (Exception e) {
            if (TextUtils.isEmpty(channelDir)) {
                channelDir = "/data/etc/appchannel";
            }
        }
    }

    public void start(Boolean isExpVersion) {
        loadChannelFile();
        // Work starts when the caller flags the version or when the region file mapped at least
        // one package; otherwise no receiver or handler work is set up.
        if ((isExpVersion || channelPackages.size() != 0)) {
            handler.sendEmptyMessage(CHANNEL_MSG_GET_PAI_PKG);
            // The constructor registers the receiver itself, so the instance needs no reference to
            // stay registered.
            new PackageChangeReceiver();
        } else {
            Slog.d(TAG, "no exp version back.");
        }
    }
    /**
     * BroadcastReceiver,used for recv apk install/uninstall msg state.
     */
    class PackageChangeReceiver extends BroadcastReceiver {
        public PackageChangeReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Removal events only matter for packages in channelPackages, so that action is added
            // only when the map is non-empty.
            if (channelPackages.size() > 0) {
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            }
            filter.addDataScheme("package");
            PaiChannelManager.this.context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                if (!TextUtils.isEmpty(stubPackage) && stubPackage.equals(packageName)) {
                    // Adds 100 / 2 + 1 = 51, which puts the status above the < 50 threshold that
                    // the report uses.
                    addPaiStatus("config app has installed", 100 / 2 + 1);
                    // The list is cleared before re-reading so entries from the replaced version
                    // of the config package do not stay behind.
                    autoInstallList.clear();
                    readApkChannelConfig(stubPackage, autoInstallList);
                    channelCopied.set(false); // used for update channel when re-installed stubPkg.
                    handler.sendEmptyMessage(CHANNEL_MSG_COPIED);
                    // we need to try to register when stub pkg reinstalled.
                    registerSessionListener();
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // uninstalled app should delete waster file.
                String packageName = intent.getData().getSchemeSpecificPart();
                // The deletion runs on the handler thread; the file name is carried as the message
                // obj.
                if (channelPackages.containsKey(packageName)) {
                    String chanelFileName = channelPackages.get(packageName);
                    handler.sendMessage(
                            handler.obtainMessage(PACKAGE_MSG_DELTIME, chanelFileName));
                }
            }
        }
    }

    /**
     * Every branch runs inside one try/catch, so an exception in any message is logged and the
     * looper keeps running.
     */
    class ChannelHandler extends Handler {
        public ChannelHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case PACKAGE_MSG_DELTIME:
                    {
                        String channelFile = (String) msg.obj;
                        // The stored name is resolved against channelDir; a file that is already
                        // gone is ignored.
                        File rmFile = new File(channelDir + File.separator + channelFile);
                        if (rmFile.exists()) {
                            if (rmFile.delete()) {
                                Slog.d(TAG, "success del channel:" + channelFile);
                            } else {
                                Slog.d(TAG, "fail del channel:" + channelFile);
                            }
                        }
                    }
                    break;
                    case CHANNEL_MSG_COPIED:
                    {
                        // getAndSet makes the copy run once per reset; only a reinstall of the
                        // config package clears the flag.
                        if (!channelCopied.getAndSet(true)) {
                            copyChannelsIfNeeded();
                        } else {
                            Slog.d(TAG, "has cped"); // just return, not neet to cpy more than once.
                        }
                        // copyScannedChannels fills this list and empties it whenever it found
                        // channel info to write, so the APK fallback runs only when the scanned
                        // entries had none.
                        if (thirdPartyPackages.size() > 0) {
                            // try to read and write channel file.
                            readStubApkChannels(thirdPartyPackages);
                        }
                    }
                    break;
                    case CHANNEL_MSG_GET_PAI_PKG: {
                        stubPackage = queryPaiPackage(context.getPackageManager(), PAI_AUTO_INSTALL);
                        Slog.d(TAG, "pai pkg:" + stubPackage);
                        // Lookups happen at about 0, 3, 6, ... 33 s; after the 12th empty result
                        // retryCount is 12, the check 12 > 12 fails, and retrying stops.
                        retryCount += 1;
                        if (TextUtils.isEmpty(stubPackage)) {
                            // retry later a limited number of times while the pai package is not found.
                            if (CHANNEL_MSG_COPY_RETRY_COUNT > retryCount) {
                                handler.sendEmptyMessageDelayed(CHANNEL_MSG_GET_PAI_PKG,
                                        CHANNEL_MSG_COPY_RETRY_DURATION);
                            }
                            return;
                        }
                        resolveStubApkPath();
                        // Only an updated copy under the data directory is handled here;
                        // readApkChannelConfig also refuses other paths. The null check avoids
                        // re-registering on a later lookup.
                        if (stubApkPath.startsWith(Environment.getDataDirectory().getAbsolutePath()) &&
                                 sessionCallback == null) {
                            if (autoInstallList.size()==0) {
                                readApkChannelConfig(stubPackage, autoInstallList);
                            }
                            Slog.d(TAG, "not first boot,try to register session");
                            // Resets progress to 0 before the callback starts counting sessions
                            // again.
                            setPaiStatus(0, "reboot");
                            registerSessionListener();
                        }
                    }
                    break;
                    case CHANNEL_MSG_REPORT: {
                        // Unregistering stops further session events once a report is sent.
                        if (sessionCallback != null) {
                            context.getPackageManager().getPackageInstaller()
                                    .unregisterSessionCallback(sessionCallback);
                            sessionCallback = null;
                            Slog.d(TAG, "PackageSession: has unregistered.");
                        }

                        if (autoInstallList.size()==0) {
                            readApkChannelConfig(stubPackage, autoInstallList);
                        }

                        StringBuilder sb = new StringBuilder();
                        // The report string is "status;" followed by "flag-package[-campaign];"
                        // for each listed package, e.g. "650;1-com.a;0-com.b-spring;".
                        int paiStatus = getPaiStatus();
                        sb.append(paiStatus);sb.append(";");
                        PackageManager pm = context.getPackageManager();
                        for (int i=0;i<autoInstallList.size();i++) {
                            String pkgName = autoInstallList.get(i).packageName;
                            // Flag 1 when a session for the package was seen during this run.
                            if (hasSessionForPackage(sessionStates, pkgName)) {
                                sb.append("1-");
                            } else if(paiStatus < 50) {
                                try {
                                    if ("com.android.vending".equals(pm.getInstallSourceInfo(pkgName).getInstallingPackageName()) &&
                                            PackageManager.INSTALL_REASON_DEVICE_SETUP == pm.getInstallReason(pkgName, UserHandle.CURRENT)) {
                                        sb.append("1-");
                                    } else {
                                        sb.append("0-");
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    sb.append("0-");
                                }
                            } else {
                                sb.append("0-");
                            }
                            sb.append(pkgName);
                            if (!TextUtils.isEmpty(autoInstallList.get(i).utmCampaign)) {
                                sb.append("-");
                                sb.append(autoInstallList.get(i).utmCampaign);
                            }
                            sb.append(";");
                        }
                        Slog.d(TAG, "report:" + sb.toString());
                        // Session records are dropped after each report, so a later report starts
                        // from an empty set.
                        sessionStates.clear();
                        String gaid = "";
                        try {
                             // If fetching the advertising ID fails for any reason, gaid stays an
                             // empty string and the report is still sent.
                             com.google.android.gms.ads.identifier.AdvertisingIdClient.Info aInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
                             gaid = aInfo.getId();
                             Slog.d(TAG, "gaid:" + aInfo);
                        } catch ( Exception e) {
                            Slog.d(TAG, "get gaid error:" + e.getMessage());
                        }
                        Map<String, String> eventMap = new HashMap<>();
                        eventMap.put("build_fingerprint", SystemProperties.get("ro.build.fingerprint", ""));
                        eventMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
                        eventMap.put("ro_oem_key", SystemProperties.get("ro.oem.key1", ""));
                        eventMap.put("pkginfo", sb.toString());
                        eventMap.put("gaid", gaid);
                        OplusStatistics.onCommon(context, 20224, PAI_REPORT_TAG_NAME,
                                PAI_REPORT_EVENT_NAME, eventMap, false);
                    }
                    break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                Slog.d(TAG, "error:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves stubApkPath unchanged when stubPackage is empty or is not installed.
     */
    private void resolveStubApkPath() {
        try {
            if ( TextUtils.isEmpty(stubPackage)) {
                return;
            }
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(stubPackage, 0);
            stubApkPath = info.sourceDir;
            Slog.d(TAG, "stub apk path:" + stubApkPath);
        } catch (PackageManager.NameNotFoundException e) {
            Slog.d(TAG, "get stub package info err:" + e.getMessage());
        }
    }

    /**
     * A setup session means install reason DEVICE_SETUP, installer com.android.vending, and not
     * staged.
     */
    private boolean isPaiSession(PackageInstaller.SessionInfo info) {
        return info != null && PackageManager.INSTALL_REASON_DEVICE_SETUP == info.getInstallReason() &&
                "com.android.vending".equals(info.getInstallerPackageName()) && !info.isStaged();
    }

    /**
     * Passing null as the completed list makes any matching session count as pending.
     */
    private boolean hasPendingPaiSession(PackageInstaller pi, ArrayList<AutoInstallEntry> autoInstallList) {
        return hasUnreportedPaiSession(pi, autoInstallList, null);
    }

    /**
     * Returns true at the first setup session for a listed package whose id is not in
     * completedSessionIds; an empty list gives false without querying sessions.
     */
    private boolean hasUnreportedPaiSession(PackageInstaller pi, ArrayList<AutoInstallEntry> autoInstallList, ArrayList<Integer> completedSessionIds) {
        if (autoInstallList.size() == 0) {
            return false;
        }
        boolean pendingSession = false;
        List<PackageInstaller.SessionInfo> sessions = pi.getAllSessions();
        for (PackageInstaller.SessionInfo info: sessions) {
            Slog.d(TAG, info == null ? "session info=null": "sessionId:" + info.getSessionId() + " info:"
                    + info.getInstallerPackageName() + " install " + info.getAppPackageName()
                    + " reason:" + info.getInstallReason() + " isStaged:"+info.isStaged());
            if (isPaiSession(info) && containsPackage(autoInstallList, info.getAppPackageName())) {
                if ((completedSessionIds == null) ||
                        (completedSessionIds != null && !completedSessionIds.contains(info.getSessionId()))) {
                    return true;
                }
            }
        }
        return pendingSession;
    }

    /**
     * Exact match on packageName; an empty name never matches.
     */
    private boolean containsPackage(ArrayList<AutoInstallEntry> autoInstallList, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        for (AutoInstallEntry entry : autoInstallList) {
            if (entry.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan over the recorded sessions, comparing package names.
     */
    private boolean hasSessionForPackage(SparseArray<AbstractMap.SimpleEntry<String, Boolean>> states, String packageName) {
        for (int i = 0; i < states.size(); i++) {
            if (states.valueAt(i).getKey().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the ids whose entry onFinished has set to true.
     */
    private ArrayList<Integer> getCompletedSessionIds(SparseArray<AbstractMap.SimpleEntry<String, Boolean>> states) {
        ArrayList<Integer> result = new ArrayList<>(states.size());
        for (int i = 0; i < states.size(); i++) {
            if (states.valueAt(i).getValue()) {
                result.add(states.keyAt(i));
            }
        }
        return result;
    }

    /**
     * Fetches the installed list once and checks each entry against it; an empty autoInstallList
     * gives true.
     */
    private boolean allPaiPackagesInstalled(PackageManager pm, ArrayList<AutoInstallEntry> autoInstallList) {
        List<PackageInfo> pkgInfos = pm.getInstalledPackages(0);
        boolean installed = true;
        for (int i = 0; i < autoInstallList.size(); i++) {
            installed = isPackageInstalled(pkgInfos, autoInstallList.get(i).packageName);
            if (!installed)
                break;
        }
        return installed;
    }

    private boolean isPackageInstalled(List<PackageInfo>pkgInfos, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        for (PackageInfo pi : pkgInfos) {
            if (pi != null && pi.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the property is unset or the read throws.
     */
    private int getPaiStatus() {
        int status = 0;
        try {
            status = SystemProperties.getInt("persist.sys.pai.status", 0);
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Returns the status that was written, or 0 if the write threw.
     */
    private int setPaiStatus(int status, String where) {
        try {
            Slog.d(TAG, "update pai status:" + where + ";new:" + status);
            SystemProperties.set("persist.sys.pai.status", String.valueOf(status));
        } catch (Exception e) {
            return 0;
        }
        return status;
    }

    /**
     * Read-modify-write of the property; returns the new value, e.g. cur 51 plus diff 1 gives 52,
     * or 0 if the property calls threw.
     */
    private int addPaiStatus(String where, int diff) {
        try {
            int cur = SystemProperties.getInt("persist.sys.pai.status", 0);
            Slog.d(TAG, "update pai status Increment:" + where + ";cur:" + cur + ";sed:" + diff);
            SystemProperties.set("persist.sys.pai.status", String.valueOf(cur + diff));
            return (cur + diff);
        } catch (Exception e) {
            return 0;
        }
    }

    private void registerSessionListener() {
        PackageManager pm = context.getPackageManager();
        final PackageInstaller packageInstaller = pm.getPackageInstaller();
        // With no pending setup session the status becomes 600; if every listed package is also
        // installed, it becomes 650, the report is queued for 30 s, and no callback is registered.
        if (!hasPendingPaiSession(packageInstaller, autoInstallList)) {
            setPaiStatus(PAI_DEF_STATUS, "no pai session");
            if (allPaiPackagesInstalled(pm, autoInstallList)) {
                Slog.i(TAG, "PackageSession: no register because no pai session and all has preloaded.");
                setPaiStatus(PAI_DLFINISH_DEF_STATUS, "no pai session and all installed");
                handler.sendEmptyMessageDelayed(CHANNEL_MSG_REPORT, CHANNEL_MSG_REPORT_SHORT_DELAY);
                return;
            }
        }
        if (sessionCallback == null) {
            sessionCallback = new PaiSessionCallback();
            // Passing the handler makes the session callbacks run on the same looper as the
            // handler messages.
            packageInstaller.registerSessionCallback(sessionCallback, handler);
            Slog.d(TAG, "PackageSession: has registered.");
        }
        // report anyway after one week, even if some sessions have not finished.
        handler.sendEmptyMessageDelayed(CHANNEL_MSG_REPORT, CHANNEL_MSG_REPORT_DURATION);
    }

    /**
     * Unparseable lines are skipped; closing the reader also closes the stream passed in.
     */
    public void readConfigLines(InputStream is, ArrayList<ChannelConfig> configs) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) {
                ChannelConfig config = parseConfigLine(line);
                if (config != null) {
                    configs.add(config);
                }
            }
        }
    }

    /**
     * Example: "1:src:ch.txt:com.a,com.b:[,],;" gives type "1", source "src", file "ch.txt",
     * packages "com.a,com.b" and extra "[,],;". Without a fifth field the packages are everything
     * after the third colon and extra is "".
     */
    private ChannelConfig parseConfigLine(String line) {
        // line format: type:source:channelFile:packages[:extra]
        int p1 = line.indexOf(":");
        int p2 = line.indexOf(":", p1 + 1);
        int p3 = line.indexOf(":", p2 + 1);
        int p4 = line.indexOf(":", p3 + 1);
        // A line with fewer than three colons, or one that starts with a colon, gives null.
        if (p1 <= 0 || p2 <=p1 || p3 <=p2) {
            return null;
        }
        if (p4 > p3 && p4 < line.length()) {// keyword exists.
            // Extra takes the rest of the line after the fourth colon, so any later colons stay in
            // it.
            return new ChannelConfig(line.substring(0, p1), line.substring(p1 + 1, p2),
                    line.substring(p2 + 1, p3), line.substring(p3 + 1, p4), line.substring(p4 + 1));
        }
        return new ChannelConfig(line.substring(0, p1), line.substring(p1 + 1, p2),
                line.substring(p2 + 1, p3), line.substring(p3+1), "");
    }

    /**
     * Matches by substring within the comma-joined packageNames; the first config that matches
     * wins.
     */
    private ChannelConfig findConfigByPackage(ArrayList<ChannelConfig> configs, String packageName) {
        ChannelConfig config = null;
        for (ChannelConfig cfg : configs) {
            if (cfg.packageNames.contains(packageName)) {
                config = cfg;
                break;
            }
        }
        return config;
    }

    /**
     * Configs are grouped by the pair (sourceName, channelFile); returns null when no group exists
     * yet.
     */
    private ChannelConfig findConfigByFiles(ArrayList<ChannelConfig> configs, String source, String channel) {
        for (ChannelConfig cfg : configs) {
            if (source.equals(cfg.sourceName) && channel.equals(cfg.channelFile)) {
                return cfg;
            }
        }
        return null;
    }

    private String queryPaiPackage(PackageManager pm, String action) {
        Intent intent = new Intent(action);
        // Only system receivers are considered. With several of them, a package whose name
        // contains "android.autoinstalls.config" is preferred; otherwise the first is used.
        List<ResolveInfo> ris = pm.queryBroadcastReceivers(intent, PackageManager.MATCH_SYSTEM_ONLY);
        if (ris == null || ris.size() == 0) {
            return null;
        }
        if (1 == ris.size() && ris.get(0).activityInfo != null) {
            return ris.get(0).activityInfo.packageName;
        }
        // get priority config package.
        for (ResolveInfo ri : ris) {
            if (ri.activityInfo != null && !TextUtils.isEmpty(ri.activityInfo.packageName) &&
                    ri.activityInfo.packageName.contains("android.autoinstalls.config")) {
                return ri.activityInfo.packageName;
            }
        }

        return ris.get(0).activityInfo != null ? ris.get(0).activityInfo.packageName : null;
    }

    // load the package to channel file mapping from the region config file.
    private void loadChannelFile() {
        // The map is rebuilt from scratch on each load; a missing file or read error leaves it
        // empty or partly filled.
        channelPackages.clear();
        File configFile = new File(channelConfigPath);
        if (configFile.exists()) {
            // just read two col
            try (InputStream is = new FileInputStream(channelConfigPath)) {
                readChannelMap(channelPackages, is, ":");
                Slog.d(TAG, "init channel with package from file size:" + channelPackages.size());
            } catch (IOException e) {
                Slog.e(TAG, "fail get channel from file. err=" + e.getMessage());
            }
        } else {
           Slog.d(TAG, "no channel config.");
        }
    }

    private void copyChannelsIfNeeded() {
        if (autoInstallList.size() == 0) {
            Slog.d(TAG, "no pai install pkg");
            return;
        }

        // readRawChannelConfig returns -1 only when the config package has no raw "config"
        // resource; 0 (error) and 1 (done) both stop here.
        if (-1 != readRawChannelConfig(stubPackage, autoInstallList)) {
            return; // raw config was handled or failed to read.
        }
        // raw config not exist, copy channels scanned from the auto install list.
        copyScannedChannels(autoInstallList);
    }

    /**
     * Appends to autoInstallList without clearing it, so callers clear first when they need a
     * fresh list.
     */
    private void readApkChannelConfig(String stubPackge, ArrayList<AutoInstallEntry> autoInstallList) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(stubPackge, 0);
            String apkPath =  appInfo.sourceDir;
            // A package still at its system-image path is skipped, so only an updated install
            // supplies entries.
            if (!apkPath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                Slog.w(TAG, "the PAI config has no updated.");
                return;
            }
            Resources resources = context.getPackageManager().getResourcesForApplication(stubPackge);
            if (resources == null) {
                Slog.e(TAG, "cann't get adcp pkg resource");
                return;
            }
            // first,read auto_install.xml.
            int resId = resources.getIdentifier("auto_install", "xml", stubPackge);
            if (0 != resId) {
                XmlResourceParser parser = resources.getXml(resId);
                if (parser != null) {
                    parseAutoInstallXml(parser, autoInstallList, "backgroundautoinstall");
                }
            }
            resId = resources.getIdentifier("default_layout", "xml", stubPackge);
            if (0 != resId) {
                XmlResourceParser parser = resources.getXml(resId);
                if (parser != null) {
                    parseAutoInstallXml(parser, autoInstallList, "autoinstall");
                }
            }
        } catch (PackageManager.NameNotFoundException | IOException |
                XmlPullParserException e) {
            Slog.e(TAG, "get PAI config info err:" + e.getMessage());
        }
    }
    /**
     * Read channel config from raw config file.
     */
    private int readRawChannelConfig(String stubPackge, ArrayList<AutoInstallEntry> autoInstallList) {
        // 1 try to read pai config file.
        Resources resources;
        try {
            resources = context.getPackageManager().getResourcesForApplication(stubPackge);
        } catch (PackageManager.NameNotFoundException e) {
            Slog.e(TAG, "cann't get adcp pkg resource");
            return 0;
        }
        // config file not exist. return -1.
        int resId = resources.getIdentifier("config", "raw", this.stubPackage);
        if (0 >= resId) {
            Slog.i(TAG, "no raw config.");
            return -1;
        }

        // read raw config txt file.
        ArrayList<ChannelConfig> configs = new ArrayList<>();
        try (InputStream is = resources.openRawResource(resId)) {
            readConfigLines(is, configs);
        } catch (Resources.NotFoundException | IOException e) {
            Slog.e(TAG, "read raw config error:" + e.getMessage());
            return 0;
        } finally {
            thirdPartyPackages.clear();
        }
        Slog.i(TAG, "read config line:" + configs.size());

        // filter current package`config.
        ArrayList<ChannelConfig> configFiltes = new ArrayList<>();
        // Each listed package takes the first config that names it. Packages that share source and
        // file are joined, e.g. com.a and com.b both on src/ch.txt give one config with
        // packageNames "com.a,com.b".
        for (AutoInstallEntry entry : autoInstallList) {
            ChannelConfig config = findConfigByPackage(configs, entry.packageName);
            if (config == null) {
                continue;
            }
            ChannelConfig configFilte = findConfigByFiles(configFiltes, config.sourceName, config.channelFile);
            if (configFilte != null) {
                configFilte.packageNames = configFilte.packageNames + "," + entry.packageName;
            } else {
                configFiltes.add(new ChannelConfig(config.type, config.sourceName, config.channelFile,
                        entry.packageName, config.extra));
            }
        }

        // write channel content to channel file.
        for (int i = 0; i < configFiltes.size(); i++) {
            ChannelConfig config = configFiltes.get(i);
            int readBytes = 0;
            // Each source is read with a single read call into this 64 KiB buffer, so at most that
            // much content is written.
            byte[] tmp = new byte[64 * 1024];
            String source = config.sourceName;
            // Example "/a,/b,chan": the first of /a or /b that exists is read as a file; if
            // neither exists, "chan" is used as a raw resource name. The last element is never
            // checked as a file.
            if (source.contains(",")) { // file1,fil2,fil3,raw
                String existFile = "";
                String[] files = source.split(",");
                for (int j = 0; j < files.length - 1; j++) {
                    if (new File(files[j]).exists()) {
                        existFile = files[j];
                        break;
                    }
                }
                if (!TextUtils.isEmpty(existFile)) {
                    // we just consider file is plain text when file exist.
                    source = "";
                    try (FileInputStream fis = new FileInputStream(existFile)) {
                        readBytes = fis.read(tmp);
                    } catch (IOException e) {
                        Slog.e(TAG, "read from file:" + existFile + " error:" + e.getMessage());
                    }
                } else {
                    source = files[files.length - 1];
                }
            }

            // source is empty here only when a file on disk has already been read into tmp.
            if (!TextUtils.isEmpty(source)) {
                resId = resources.getIdentifier(source, "raw", this.stubPackage);
                if (0 >= resId) {
                    Slog.e(TAG, "error read raw channel:" + config.sourceName);
                    continue;
                }
                Slog.d(TAG, "read raw channel:" + source);
                try (InputStream is = resources.openRawResource(resId)) {
                    readBytes = is.read(tmp);
                } catch (Exception e) {
                    Slog.e(TAG, "read channel file error:" + e.getMessage());
                }
            }
            // write to disk.
            if (readBytes > 0) {
                try {
                    // Type 0 keeps only key=value lines whose key appears in packageNames; if
                    // nothing matches, the unfiltered bytes are written instead.
                    if (config.type == 0) {
                        String value = new String(tmp, 0, readBytes);
                        value = value.trim().replaceAll("[ \r\n]+$", "");
                        String realValue = filterLinesByKeys(value, config.packageNames);
                        if (!TextUtils.isEmpty(realValue)) {
                            byte[] realBytes = realValue.getBytes();
                            writeChannelFile(0, realBytes, realBytes.length,
                                    config.channelFile, config.extra, config.packageNames);
                        } else {
                            writeChannelFile(0, tmp, readBytes, config.channelFile,
                                    config.extra, config.packageNames);
                        }
                    } else {
                        // Other types pass the raw bytes and extra on, so writeChannelFile decides
                        // how to merge.
                        writeChannelFile(config.type, tmp, readBytes, config.channelFile,
                                config.extra, config.packageNames);
                    }
                } catch (IOException e){
                    Slog.e(TAG, "write channel file error:" + e.getMessage());
                }
            }
        }
        return 1;
    }

    /**
     * Read channel content from apk.
     *
     * @param packageNames packages whose channels should be copied.
     */
    private void readStubApkChannels(ArrayList<String> packageNames) {
        // The fixed path on the system image is used when the stub path is unknown, points into
        // the data directory, or is not an .apk file.
        String apk = TextUtils.isEmpty(stubApkPath) ||
                stubApkPath.startsWith(Environment.getDataDirectory().getAbsolutePath()) ||
                     !stubApkPath.endsWith(".apk") ? "/my_stock/priv-app/PlayAutoInstallConfig/PlayAutoInstallConfig.apk" : stubApkPath;
        File apkFile = new File(apk);
        if (!apkFile.exists()) {
            Slog.d(TAG, "stub apk not exists.");
            return;
        }
        try (ZipFile file =  new ZipFile(apk)) {
            String configFrom;
            ZipEntry ze;
            InputStream fis = null;
            ArrayMap<String, String> configEntries = new ArrayMap<>(); //configFile,packages
            try {
                ze = file.getEntry("assets/config.txt");
                if (ze == null) {
                    Slog.e(TAG, "read apk file error:no config.");
                    return;
                }
                fis = file.getInputStream(ze);
                try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
                    configFrom = br.readLine();
                    while (configFrom != null) {
                        // Only lines with exactly one colon, "channelFile:packages", are kept;
                        // later duplicates of a file name overwrite earlier ones.
                        String[] nodes = configFrom.split(":"); // only two entry,channelfile:packages
                        if (2 == nodes.length) {
                            configEntries.put(nodes[0].trim(), nodes[1].trim());
                        }
                        configFrom = br.readLine();
                    }
                }
            } catch (IOException e) {
                Slog.d(TAG, "read config file error:" + e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }

            ArrayMap<String, String> configFiles = new ArrayMap<>(); //filename, package
            // Groups requested packages by the first config entry whose package list contains
            // them, e.g. com.a and com.b both listed under ch.txt give {"ch.txt": "com.a,com.b"}.
            for (String pkg : packageNames) {
                int index = indexOfChannelContaining(configEntries, pkg);
                if (index < 0) {
                    continue;// not error, because we try all pkg.
                }
                if (configFiles.containsKey(configEntries.keyAt(index))) {
                    String existPkg = configFiles.get(configEntries.keyAt(index)) + "," + pkg;
                    configFiles.put(configEntries.keyAt(index), existPkg);
                    continue;
                }
                configFiles.put(configEntries.keyAt(index), pkg);
            }

            // read each channel file and copy the lines of the matched packages.
            for (int i = 0; i < configFiles.size(); i++) {
                // Channel files are looked up under assets/appchannel/ by the name taken from
                // config.txt.
                ze = file.getEntry("assets/appchannel/" + configFiles.keyAt(i));
                if (ze == null) {
                    Slog.e(TAG, "read apk file error:no channel file " + configFiles.keyAt(i));
                    continue;
                }
                try (InputStream is = file.getInputStream(ze)) {
                    byte[] tmp = new byte[64 * 1024];
                    int read = is.read(tmp);
                    String value = new String(tmp, 0, read);
                    // Same filtering as type 0 in readRawChannelConfig: keep the matching
                    // key=value lines, or write the raw bytes when none match.
                    value = value.trim().replaceAll("[ \r\n]+$", "");
                    String realValue = filterLinesByKeys(value, configFiles.valueAt(i));
                    if (!TextUtils.isEmpty(realValue)) {
                        byte[] realBytes = realValue.getBytes();
                        writeChannelFile(0, realBytes, realBytes.length, configFiles.keyAt(i),
                                "", "");
                    } else {
                        writeChannelFile(0, tmp, read, configFiles.keyAt(i), "", "");
                    }
                } catch (Exception e) {
                    Slog.e(TAG, "read channel file error:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            Slog.e(TAG, "read apk file error:" + e.getMessage());
        }
    }

    /**
     * Parse auto install entries with the given tag from the xml.
     */
    private void parseAutoInstallXml(XmlResourceParser parser,
             ArrayList<AutoInstallEntry> autoInstallList, String configTag)
            throws IOException, XmlPullParserException {
        // Walks every parser event; only start tags named configTag are used, and an entry needs a
        // non-empty packageName while its other attributes may be null.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType=parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (configTag.equals(parser.getName())) {
                        final String packageName = parser.getAttributeValue(null, "packageName");
                        final boolean requiredPreload = parser.getAttributeBooleanValue(null, "requiredPreload", false);
                        final String channelInfo = parser.getAttributeValue(null, "channelinfo");
                        final String channelFile = parser.getAttributeValue(null, "channelfile");
                        final String utmCampaign = parser.getAttributeValue(null, "utmCampaign");
                        Slog.d(TAG, "auto install pkg:" + packageName +
                                " requiredPreload:" + requiredPreload + " channelfile:" + channelFile + " utmCampaign:" + utmCampaign);
                        if (!TextUtils.isEmpty(packageName)) {
                            autoInstallList.add(new AutoInstallEntry(packageName, requiredPreload, channelFile, channelInfo, utmCampaign));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                case XmlPullParser.TEXT:
                    break;
            }
        }
    }

    /**
     * Copy files which scaned from autoInstallList to system device.
     *
     * @param autoInstallList the config which loaded from package`s assets.
     */
    private void copyScannedChannels(ArrayList<AutoInstallEntry> autoInstallList) {
        ArrayMap<String, String> writeFiles = new ArrayMap<>();
        // Collects non-"google" packages as a fallback; it is emptied again below if any channel
        // info is found.
        thirdPartyPackages.clear(); // used for 3rd-package cannel config parse.
        for (int i = 0; i < autoInstallList.size(); i++) {
            AutoInstallEntry entry = autoInstallList.get(i);
            if (!TextUtils.isEmpty(entry.packageName) &&
                    !entry.packageName.contains("google")) {
                thirdPartyPackages.add(entry.packageName);
            }
            if (TextUtils.isEmpty(entry.channelInfo) || TextUtils.isEmpty(entry.channelFile)) {
                continue;
            }
            Slog.d(TAG, "scan channel file:" + entry.channelFile);
            // all pkg may use the same channel file(txt), so we need to join all of the infomration.
            if (writeFiles.containsKey(entry.channelFile)) {
                String existInfo = writeFiles.get(entry.channelFile);
                if (existInfo.contains(entry.channelInfo)) {
                    continue;
                }
                Slog.d(TAG, "channel info merge " + entry.channelFile);
                writeFiles.put(entry.channelFile, existInfo + System.lineSeparator() + entry.channelInfo);
            } else {
                writeFiles.put(entry.channelFile, entry.channelInfo);
            }
        }
        // 3 just read thirdPartyPackages when error. so clear it.
        if (writeFiles.size() > 0) {
            // Keeps the APK fallback for the case where no entry supplied channel info.
            thirdPartyPackages.clear();
        }
        Slog.d(TAG, "scan channel size:" + writeFiles.size() + ",third app size:" + thirdPartyPackages.size());
        for (int i = 0; i < writeFiles.size(); i++) {
            Slog.d(TAG, "copy channel:" + writeFiles.keyAt(i));
            try {
                byte[] tmp = writeFiles.valueAt(i).getBytes();
                // Type 0 with no extra, so an existing file that contains "=" is merged key by key
                // instead of overwritten.
                writeChannelFile(0, tmp, tmp.length, writeFiles.keyAt(i), "", "");
            } catch (IOException e) {
                Slog.d(TAG, "fail copy channel:" + writeFiles.keyAt(i));
            }
        }
    }

    /**
     * Write channel content to file.
     *
     * @param type channel type or copy mode.
     * @param channelBytes channel buffer.
     * @param size bufffer size.
     * @param name channel file name.
     * @param extra keyword.
     * @param packages files saved `key`.
     * @return result.
     * @throws IOException
     */
    private boolean writeChannelFile(int type, byte[] channelBytes, int size, String name, String extra, String packages) throws IOException {
        // Names containing a path separator are used as given; others resolve into channelDir.
        // Returns false only when a new file cannot be created.
        String filePath = name;
        //local has path
        if (!name.contains(File.separator)) {
            filePath = channelDir + File.separator + name;
        }
        File wFile = new File(filePath);
        if (!wFile.exists()) {
            if (!wFile.createNewFile()) {
                Slog.e(TAG, "make file error:" + wFile.getAbsolutePath());
                return false;
            }
            // A new file of type 4 or 5 whose extra contains a comma is wrapped in begin and end
            // markers (or merged as JSON); otherwise the bytes are written as they are.
            if (type == 4 && extra.contains(",")) {
                replaceChannelText("", new String(channelBytes, 0, size), false, false, wFile, extra, packages);
            } else if (type == 5 && extra.contains(",")) {
                mergeChannelJson("", new String(channelBytes, 0, size), false, false, wFile, extra, packages);
            } else {
                writeBytes(channelBytes, size, wFile);
            }
            // setReadable(true, false) grants read permission to every user, not only the owner.
            wFile.setReadable(true, false);
        } else {
            Slog.i(TAG, "type:" + type + " file:" + wFile.getName());
            // type 1: overwrite.
            if (type == 1) {
                writeBytes(channelBytes, size, wFile);
                return true;
            }
            // Up to 64 KiB of the old content is read with one call; if the old file is empty, the
            // new bytes simply replace it.
            byte[] oldBytes = new byte[64*1024];
            int read = 0;
            try (FileInputStream fip = new FileInputStream(wFile)) {
                read = fip.read(oldBytes);
            } catch (FileNotFoundException e) {
                Slog.i(TAG, "old channel file cann't read,will been over write " + wFile);
            }
            if (read > 0) {
                String oldValue = new String(oldBytes, 0, read);
                String newValue = new String(channelBytes, 0, size);
                // These flags let the joins add exactly one line break, e.g. type 2 with old
                // "a=1\n" and new "b=2" gives "a=1\nb=2" plus a line separator.
                boolean oldR = oldValue.endsWith("\r\n") || oldValue.endsWith("\n") ||
                        oldValue.endsWith(System.lineSeparator());
                boolean newR = newValue.endsWith("\r\n") || newValue.endsWith("\n") ||
                        newValue.endsWith(System.lineSeparator());
                if (type == 2) { //type2:append.吧旧的内容推后(new在old后）
                    if (oldR) {
                        oldValue = oldValue + (newR ? newValue : (newValue + System.lineSeparator()));
                    } else {
                        oldValue = oldValue + System.lineSeparator() + newValue;
                    }
                    writeText(oldValue, wFile);
                } else if (type == 3) { //type 3: prepend.咱旧内容推前(new在old前)
                    oldValue = newValue + (newR ? "" : System.lineSeparator()) + oldValue;
                    writeText(oldValue, wFile);
                } else if (type == 4) {
                    replaceChannelText(oldValue, newValue, oldR, newR, wFile, extra, packages);
                } else if (type == 5) {
                    mergeChannelJson(oldValue, newValue, oldR, newR, wFile, extra, packages);
                } else {
                    // property file: merge key=value lines, replacing values of existing keys.
                    if (oldValue.contains("=")) {
                        mergeKeyValueFile(new String(channelBytes, 0, size), oldValue, wFile);
                    } else {
                        writeBytes(channelBytes, size, wFile);
                    }
                }
            } else {
                writeBytes(channelBytes, size, wFile);
            }
        }
        return true;
    }

    /**
     * begin#beReplace#replace
     */
    private void replaceChannelText(String oldValue, String newValue, boolean oldR, boolean newR, File wFile, String extra, String packages) throws IOException {
        String replaced = oldValue;
        String[] keys  = splitReplaceSpec(extra, ",");
        if (keys == null) {
            return;
        }
        String begin = keys[0];
        String beReplace = keys[1];
        String replace = keys[2];
        // case 1:nonexist
        if (TextUtils.isEmpty(replaced)) {
            replaced = begin + stripLineEnding(newValue) + beReplace;
        // case 2:exist,append to tail. 校验是否已经有了。
        } else if (oldValue.endsWith(beReplace)) {
            // First tries to swap quoted-key spans in place; only if no key matched is the new
            // text inserted before the end marker, after the separator.
            Pair<Boolean, String> resp = replaceKeyValues(oldValue, newValue, packages);
            replaced = resp.second;
            if (!resp.first) {
                replaced = oldValue.substring(0, oldValue.length() - beReplace.length())
                        + replace + (oldR ? System.lineSeparator() : "") + stripLineEnding(newValue) +
                        beReplace;
            }
        // else: has content but not only has begin end not contains。考虑两种换行，自己组织要注意
        } else {
            // When the old text ends with a line break, that break is stripped and the end marker
            // is checked on what remains.
            String oldFix = oldR ? stripLineEnding(oldValue) : "";
            Pair<Boolean, String> resp = replaceKeyValues(oldValue, newValue, packages);
            replaced = resp.second;
            if (!resp.first) {
                // With no trailing break in the old text and no key match, the result is begin +
                // new + end + line separator, which replaces the old content.
                if (TextUtils.isEmpty(oldFix)) {
                    replaced = begin + stripLineEnding(newValue) + beReplace + System.lineSeparator();
                } else if (!oldFix.endsWith(beReplace)) {
                    // Removes the last line break inside the content, e.g. "[x]\n " becomes "[x]
                    // "; only when the text without that break ends with the marker is new text
                    // inserted.
                    int end = oldFix.lastIndexOf("\r\n");
                    String dec = "";
                    if (end > 0) {
                        dec = oldFix.substring(0, end) + oldFix.substring(end + 2);
                    }
                    if (end == -1) { // can nt find \r\n , try \n
                        end = oldFix.lastIndexOf("\n");
                        if (end > 0) {
                            dec = oldFix.substring(0, end) + oldFix.substring(end + 1);
                        }
                    }
                    if (end == -1) {
                        end = oldFix.lastIndexOf(System.lineSeparator());
                        if (end > 0) {
                            dec = oldFix.substring(0, end) + oldFix.substring(end + 1);
                        }
                    }
                    if (end > 0 && dec.endsWith(beReplace)) {//check last edn
                        replaced = dec.substring(0, dec.length() - beReplace.length()) + replace +
                                (oldR ? System.lineSeparator() : "") + stripLineEnding(newValue) +
                                beReplace;
                    }
                } else {
                    replaced = oldFix.substring(0, oldFix.length() - beReplace.length()) + replace +
                            System.lineSeparator() + stripLineEnding(newValue) + beReplace;
                }
            }
        }
        // An empty result falls back to a plain append that adds one line break between the old
        // and new text.
        replaced = (TextUtils.isEmpty(replaced) ? (oldR ? (oldValue +
                (newR ? newValue : (newValue + System.lineSeparator()))) :
                (oldValue + System.lineSeparator() + newValue)) : replaced);
        writeText(replaced, wFile);
    }

    /** type:5--mergeChannelJson.
     *begin#beReplace#replace
     */
    private void mergeChannelJson(String oldValue, String newValue, boolean oldR, boolean newR,
                                  File wFile, String extra, String packages) throws IOException {
        // begin#beReplace#replace
        String[] keys  = splitReplaceSpec(extra, ",");
        if (keys == null) {
            return;
        }
        String begin = keys[0];
        String beReplace = keys[1];
        String replace = keys[2];
        try {
            JSONObject oldJson;
            boolean join = true;
            boolean existed = false;
            if (TextUtils.isEmpty(oldValue) || TextUtils.isEmpty(stripLineEnding(oldValue))) {
                // case remain begin#end.
                oldJson = new JSONObject(begin + beReplace);
            } else {
               oldJson = new JSONObject(oldValue);
               existed = true;
            }

            String realValue = newValue;
            for (String pkg : packages.split(",")) {
                int[] indexs = findValueRange(realValue, pkg);
                if (indexs != null) {
                    String sub = "{" + realValue.substring(indexs[0], indexs[1] + 1) + "}";
                    JSONObject newJson = new JSONObject(sub);
                    // For a fresh file (existed false) an empty nested object may also serve as
                    // the mount point.
                    join &= mergeJsonAtMountPoint(oldJson, newJson, !existed);
                    Slog.d(TAG, "json join result:" + join);
                }
            }
            // join stays true when no package span is found, so the old JSON is written back
            // unchanged in that case.
            if (join && !TextUtils.isEmpty(oldJson.toString())) {
                writeText(oldJson.toString(), wFile); //no need parse channel to json value.localPkg
                return;
            }
            Slog.e(TAG, "not json format,use type 4:replace.err: may not found mount point or join err.");
        } catch (JSONException e) {
            Slog.e(TAG, "not json format,use type 4:replace.err:" + e.getMessage());
            e.printStackTrace();
        }
        // Both a failed merge and a parse error end in the text replacement, which uses the same
        // extra and packages.
        replaceChannelText(oldValue, newValue, oldR, newR, wFile, extra, packages);
    }

    /**
     * Returns false when no mount point exists, which makes the caller fall back to text
     * replacement.
     */
    private boolean mergeJsonAtMountPoint(JSONObject oldJson, JSONObject newJson, boolean onlyId) throws JSONException {
        JSONObject joinPoint = findJsonMountPoint(oldJson, onlyId);
        Slog.d(TAG, "find point:" + (joinPoint != null));
        if (joinPoint == null) {
            return false;
        }

        return mergeJsonObject(joinPoint, newJson);
    }

    /**
     * Keys that are new are added. When both sides hold the key, a JSONObject value is merged
     * recursively; any other value overwrites. If the old value is not an object, getJSONObject
     * throws and the caller falls back.
     */
    private boolean mergeJsonObject(JSONObject oldObj, JSONObject newObj) throws JSONException {
        Iterator<String> keys = newObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = newObj.get(key);
            if (!oldObj.has(key)) {
                oldObj.put(key, value);
                continue;
            }

            if (value instanceof JSONObject) {
                mergeJsonObject(oldObj.getJSONObject(key), (JSONObject) value);
            } else {
                oldObj.put(key, value); //simplify process, just cover.
            }
        }
        return true;
    }

    /**
     * An empty object, or an object with a dotted key such as a package name, is the mount point.
     * Otherwise the search descends depth first into nested objects in key order; an empty child
     * counts only when onlyId is true.
     */
    private JSONObject findJsonMountPoint(JSONObject oldJson, boolean onlyId) throws JSONException {
        // just empty json, we think this is a point.
        if (oldJson.length() == 0) {
            return oldJson;
        }

        // check property.fist bfs.
        for (Iterator<String> iter = oldJson.keys(); iter.hasNext(); ) {
            String key = iter.next();
            if (key.contains(".")) { // for simplify the process, json is just simple json format.
                return oldJson;
            }
            Object object = oldJson.get(key);
            if (object instanceof JSONObject) {
                JSONObject target = (JSONObject) object;
                if (target.length() == 0 && onlyId) {
                    return target;
                }
                JSONObject targetNode = findJsonMountPoint(target, onlyId);
                if (targetNode != null) {
                    return targetNode;
                }
            }
        }
        return null;
    }

    /**
     * Fetch begin#beReplace#replace from string.
     *
     * @param extra format:begin#beReplace#replace.
     * @return return replace targets.
     */
    private String[] splitReplaceSpec(String extra, String regex) {
        // The search starts at index 1, so begin is at least one character. "[,],;" gives ["[",
        // "]", ";"], "[,]," gives replace "", and "[,]" has only one separator and gives null. The
        // regex parameter is matched literally by indexOf.
        int beginEndIndex = extra.indexOf(regex, 1);
        int replaceEndIndex = beginEndIndex > 0 && beginEndIndex < extra.length() ?
                extra.indexOf(regex, beginEndIndex + 1) : -1;
        if (beginEndIndex != -1 && replaceEndIndex != -1 && replaceEndIndex > beginEndIndex) {
            String begin = extra.substring(0, beginEndIndex);
            String beReplace = beginEndIndex + 1 < replaceEndIndex ? extra.substring(beginEndIndex + 1,
                    replaceEndIndex) : "";
            String replace = replaceEndIndex != extra.length() - 1 ?
                    extra.substring(replaceEndIndex + 1) : "";
            Slog.d(TAG, "begin=" + begin + ";beReplaced=" + beReplace + ";replace=" + replace);
            return new String[]{begin, beReplace, replace};
        }
        return null;
    }

    /**
     * For each package present in both texts, the old span is replaced by the new span; positions
     * are looked up again each time because oldValue is rebuilt.
     */
    private Pair<Boolean, String> replaceKeyValues(String oldValue, String newValue, String packages) {
        boolean changed = false;
        for (String pkg : packages.split(",")) {
            int[] olds = findValueRange(oldValue, pkg);
            int[] news = findValueRange(newValue, pkg);
            if (olds != null && news != null) {
                oldValue = oldValue.substring(0, olds[0])
                        + newValue.substring(news[0], news[1] + 1)
                        + oldValue.substring(olds[1] + 1);
                changed = true;
            }
        }
        return new Pair<>(changed, oldValue);
    }

    /**
     * Get value index of a targets.
     *
     * @param content text.
     * @param key name of the value.
     * @return index of the value.
     */
    private int[] findValueRange(String content, String key) {
        // Bare names are quoted first. For "\"com.a\": {\"x\":1}" the result is {0, index of the
        // matching '}'}; for "\"com.a\": \"v1\"" it is {0, 12}, the closing quote. The opening '{'
        // or '"' must come within 6 characters after the key.
        if (!key.contains("\"")) {
            key = "\"" + key.trim() + "\"";
        } else {
            key = key.trim();
        }
        int pkgIndex = content.indexOf(key);
        if (pkgIndex == -1) return null;//not found
        //Because there are spaces or tabs between keys and symbols, so tolerate 6 chars.
        int childNodeIndex = content.indexOf('{', pkgIndex + key.length());
        if (childNodeIndex > 0 && childNodeIndex <= pkgIndex + key.length() + 6) {
            int i = childNodeIndex + 1, p = 1;
            while (i < content.length()) {
                if (content.charAt(i) == '{') {
                    p = p + 1;
                } else if (content.charAt(i) == '}') {
                    p = p - 1;
                    if (p == 0) {
                        break;
                    }
                }
                i = i + 1;
            }
            // An unbalanced object (no matching '}') gives null.
            return i < content.length() ? new int[]{pkgIndex, i} : null;
        }
        // not a object format, we regard it as string.only two part.
        int p1 = content.indexOf('"', pkgIndex + key.length());
        if (p1 > 0 && p1 <= pkgIndex + key.length() + 6) {
            int p2 = content.indexOf('"', p1 + 1);
            if (p2 > p1) {
                return new int[]{pkgIndex, p2};
            }
        }
        return null;
    }

    /**
     * Removes a single trailing "\r\n" or "\n" only; earlier line breaks stay.
     */
    private String stripLineEnding(String line) {
        String newLine = line;
        if (line.endsWith("\r\n")) {
            newLine = line.substring(0, line.length() - 2);
        } else if (line.endsWith("\n")) {
            newLine = line.substring(0, line.length() - 1);
        } else if (line.endsWith(System.lineSeparator())) {
            newLine = line.substring(0, line.length() - System.lineSeparator().length());
        }
        return newLine;
    }

    /**
     * Filter content by lines, and only retain keys.
     *
     * @param line formt:key=value -like line,provide all filter key.
     * @param allowKeys targets keys splited by `,`
     * @return content after filter.
     */
    private String filterLinesByKeys(String line, String allowKeys) {
        // Splits on "\r\n" if present, else on the system separator. A line is kept when it has a
        // non-empty value after "=" and its key is a substring of allowKeys, e.g. "com.a=1" +
        // separator + "x=2" with allowKeys "com.a,com.b" gives "com.a=1".
        String[] contents = line.split(line.contains("\r\n") ? "\r\n" : System.lineSeparator());
        String retValue = "";
        for (String content : contents) {
            String[] strs = content.split("=");
            if (strs.length > 1 && allowKeys.contains(strs[0])) {
                content = TextUtils.isEmpty(retValue) ? content : (retValue + System.lineSeparator() + content);
                retValue = content; //use value directily.
            }
        }
        return retValue;
    }

    /**
     * Substring match against each value; returns the first index, or -1.
     */
    private int indexOfChannelContaining(ArrayMap<String, String> map, String value) {
        for (int index = 0; index < map.size(); index++) {
            if (map.valueAt(index).contains(value)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Truncates the target and writes the text in the platform default charset.
     */
    private void writeText(String content, File target) throws IOException {
        try (FileOutputStream fop = new FileOutputStream(target)){
            // just for txt file.
            byte[] contentInBytes = content.getBytes();
            fop.write(contentInBytes);
            Slog.d(TAG, "success copy channel file:" + target.getName());
        }
    }

    /**
     * Truncates the target and writes the first size bytes of the array.
     */
    private void writeBytes(byte[] bytes, int size, File target) throws IOException {
        try (FileOutputStream fop = new FileOutputStream(target)){
            fop.write(bytes, 0, size);
            Slog.d(TAG, "success copy channel file:" + target.getName());
        }
    }

    /**
     * Merge content of strings key,value by key.
     *
     * @param newValue new content string.
     * @param oldValue old content string.
     * @param target target file.
     * @return result of write.
     */
    private boolean mergeKeyValueFile(String newValue, String oldValue, File target) throws IOException {
        // Old order is kept: changed values are replaced in place and new keys are appended, e.g.
        // old "a=1,b=2" lines plus new "b=3,c=4" give a=1, b=3, c=4. With no change nothing is
        // written and false is returned.
        boolean needSave = false;
        ArrayList<Pair<String, String>> newValues = parseKeyValues(newValue, "=");
        ArrayList<Pair<String, String>> oldKeyValues = parseKeyValues(oldValue, "=");
        // 先判断oldkeyvalue是否需要更新
        for (int i = 0; i < newValues.size(); i++) {
            Pair<String, String> node = newValues.get(i);
            int index = indexOfKey(oldKeyValues, node.first);
            if (index >= 0) {
                if (!node.second.equals(oldKeyValues.get(index).second)) {
                    needSave = true;//check old value.
                    oldKeyValues.remove(index);
                    oldKeyValues.add(index, node);//cover value.
                }
            } else {
                needSave = true; //append new key-value to list.
                oldKeyValues.add(node);
            }
        }
        // write back or not
        if (needSave && writeKeyValues(oldKeyValues, target, "=", oldValue.endsWith("\r\n") ||
                oldValue.endsWith(System.lineSeparator()))) {
            Slog.d(TAG, "success save channel file:" + target.getName());
            return true;
        }

        Slog.d(TAG, "fail save channel file:" + target.getName());
        return false;
    }

    /**
     * write list<key,value> to file.
     *
     * @param keyValues key-value pairs to write.
     * @param target output file.
     * @param separator separator of list item key and value.
     * @param withRN is files has new line char.
     * @return write resutl.
     */
    private boolean writeKeyValues(ArrayList<Pair<String, String>> keyValues,
                                   File target, String separator, boolean withRN) throws IOException{
        // Lines are joined with newLine(); a final line break is added only when withRN is true.
        // It returns true unless writing throws.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(target), 64*1024)){
            for (int i = 0; i < keyValues.size(); i++) {
                writer.write(keyValues.get(i).first + separator + keyValues.get(i).second);
                if (withRN || i != keyValues.size() -1) {
                    writer.newLine();
                }
            }
            return true;
        }
    }

    private int indexOfKey(ArrayList<Pair<String, String>> keyValues, String key) {
        for (int j = 0; j < keyValues.size(); j++) {
            if (key.equals(keyValues.get(j).first)) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Only lines that split into exactly two parts are kept, so "a:b:c" is dropped; split treats
     * the separator as a regex. A later duplicate key overwrites an earlier one.
     */
    private boolean readChannelMap(ArrayMap<String, String> map, InputStream is, String separator) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] nodes = line.split(separator);
                if (2 == nodes.length) {
                    map.put(nodes[0].trim(), nodes[1].trim());
                }
            }
            return true;
        }
    }

    /**
     * Splits at the first separator, so "a=b=c" gives ("a", "b=c"); lines with no separator, or
     * with it at the start or end, are skipped.
     */
    private ArrayList<Pair<String, String>> parseKeyValues(String value, String separator) {
        ArrayList<Pair<String, String>> lines = new ArrayList<>();
        String[] contentes = value.split(value.contains("\r\n") ? "\r\n" : System.lineSeparator());
        for (String content : contentes) {
            int equalIndex = content.indexOf(separator);
            if (equalIndex > 0 && equalIndex != content.length() - 1) {
                Pair<String, String> keyValue = new Pair<>(content.substring(0, equalIndex),
                        content.substring(equalIndex + 1));
                lines.add(keyValue);
            }
        }
        return lines;
    }

    /**
     * Channel config, used for record the pai config info .
     */
    class ChannelConfig {
        public ChannelConfig(int type, String sourceName, String channelFile, String packageNames) {
            this.type = type;
            this.sourceName = sourceName;
            this.channelFile = channelFile;
            this.packageNames = packageNames;
        }

        /**
         * A non-numeric type string becomes 0, which the writers treat as the default key=value
         * mode.
         */
        public ChannelConfig(String type, String sourceName, String channelFile, String packageNames) {
           int typeInt = 0;
           try {
               typeInt = Integer.valueOf(type);
           } catch (NumberFormatException e){
               // just ignore it
           }
           this.type = typeInt;
           this.sourceName = sourceName;
           this.channelFile = channelFile;
           this.packageNames = packageNames;
        }

        public ChannelConfig(int type, String sourceName, String channelFile, String packageNames, String extra) {
            this(type, sourceName, channelFile, packageNames);
            this.extra = extra;
        }

        public ChannelConfig(String type, String sourceName, String channelFile, String packageNames, String extra) {
            this(type, sourceName, channelFile, packageNames);
            this.extra = extra;
        }

        public int type;
        public String sourceName;
        public String channelFile;
        public String packageNames;

        /**
         * Defaults to "" so the 4-argument constructors leave extra non-null for the contains(",")
         * checks.
         */
        public String extra = "";//keys, new#old#content

    }

    /**
     * Description.Abstract description of pai entry
     */
    class AutoInstallEntry {
        /**
         * channelFile, channelInfo and utmCampaign are null when the XML attribute is absent.
         */
        public AutoInstallEntry(String packageName,Boolean requiredPreload,
                                 String channelfile,String channelInfo, String utmCampaign) {
            this.packageName = packageName;
            this.requiredPreload = requiredPreload;
            this.channelFile = channelfile;
            this.channelInfo = channelInfo;
            this.utmCampaign = utmCampaign;
        }
        public String packageName;
        public boolean requiredPreload;
        public String channelFile;
        public String channelInfo;
        public String utmCampaign;
    }

    /**
     * SessionCallback for listening onProgressChanged.
     */
    private class PaiSessionCallback extends PackageInstaller.SessionCallback {
        @Override
        public void onCreated(int sessionId) {
        }

        @Override
        public void onBadgingChanged(int sessionId) {
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
        }

        /**
         * The first progress event of a setup session records it as unfinished and adds 1 to the
         * status; later events for the same id change nothing.
         */
        @Override
        public void onProgressChanged(int sessionId, float progress) {
            synchronized (this) {
                if (!sessionStates.contains(sessionId)) {
                    PackageManager pm = context.getPackageManager();
                    final PackageInstaller packageInstaller = pm.getPackageInstaller();
                    PackageInstaller.SessionInfo info = packageInstaller.getSessionInfo(sessionId);
                    if (isPaiSession(info)) {
                        // used for pai1
                        final String pkgName = info.getAppPackageName();
                        Slog.d(TAG, "PackageSession: onProgressChanged=> sessionId:" + sessionId +
                                " info:" + info.getInstallerPackageName() + " install " + pkgName +
                                " reason:" + info.getInstallReason());
                        sessionStates.put(sessionId, new AbstractMap.SimpleEntry<>(pkgName, false));
                        addPaiStatus("onProgress", 1);
                    }
                }
            }
        }

        @Override
        public void onFinished(int sessionId, boolean success) {
            // Only sessions seen by onProgressChanged are handled. The entry is marked finished
            // whether or not the install succeeded, and the status gains 1.
            if (sessionStates.contains(sessionId)) {
                Slog.d(TAG, "PackageSession: onFinished=> sessionId:" + sessionId + " result:" + success);
                AbstractMap.SimpleEntry<String, Boolean> entry = sessionStates.get(sessionId);
                if (entry != null) {
                    entry.setValue(true);
                }

                int status = addPaiStatus("onFinished", 1);
                // check vending session all finished?
                PackageManager pm = context.getPackageManager();
                final PackageInstaller pi = pm.getPackageInstaller();
                // Sessions already marked finished are excluded, so this is true only while some
                // other setup session for a listed package is still open.
                if (!hasUnreportedPaiSession(pi, autoInstallList, getCompletedSessionIds(sessionStates))) {
                    // round the status up to the final state before reporting.
                    setPaiStatus((Math.floorDiv(status + 50, 50) * 50) - 1, "all pai installed");
                    // The pending one-week report is cancelled and replaced by an immediate one,
                    // so only one report goes out.
                    handler.removeMessages(CHANNEL_MSG_REPORT);
                    handler.sendEmptyMessage(CHANNEL_MSG_REPORT);
                }
            }
        }
    }

}
