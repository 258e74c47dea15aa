/*
 * Tracks network traffic per uid together with battery drain, so that drain can be compared
 * between connected and disconnected periods. A connectivity broadcast receiver records the active
 * network type and posts a refresh to a handler on the shared background thread. Each refresh
 * reads TrafficStats counters for every uid seen among running processes, closes one TrafficRecord
 * per uid and opens the next. Closed records carry remaining charge and elapsed time, from which
 * average currents are derived, and a reconnect after a disconnected period whose average reaches
 * thresholdCurrent calls the listener. Shared state is guarded by lock, and broadcasts trigger
 * refreshes only after startMonitor has turned monitoring on.
 */
package com.coloros.exsystemservice.powermonitor;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Slog;

import com.android.internal.os.BackgroundThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class NetworkTrafficMonitor {
    boolean debugLog = false;
    private Context context;
    private MonitorHandler monitorHandler;
    private Object lock;
    private boolean monitoring;
    /**
     * Limit in mA that disconnectedAveCurrent must reach, at or above, before the listener is
     * notified on reconnect; setThresholdCurrent only replaces it with positive values.
     */
    private double thresholdCurrent = 40.0D;
    /**
     * Minimum summed disconnected time, in elapsed milliseconds, before updateDisconnectedAverages
     * reports a nonzero average.
     */
    private long minDisconnectedDuration = 900000L;
    private NetworkChangeReceiver networkReceiver;
    /**
     * One TrafficHistory per uid, created on first sight by findOrCreateHistory and dropped only
     * by clearHistory.
     */
    private ArrayMap<Integer, TrafficHistory> trafficHistories = new ArrayMap();
    /**
     * Both hold ConnectivityManager type values, with -1 meaning no active network as returned by
     * getActiveNetworkType; previousNetworkType holds the type that was current before the latest
     * change.
     */
    private int previousNetworkType;
    private int currentNetworkType;
    /**
     * Remaining charge, which each TrafficRecord copies when it opens and when it closes.
     */
    private int batteryRemaining;
    /**
     * Results of the last updateDisconnectedAverages and updateConnectedAverages runs: the
     * averages in mA and the summed elapsed milliseconds behind them.
     */
    private double disconnectedAveCurrent;
    private long disconnectedDuration;
    private double connectedAveCurrent;
    private long connectedDuration;
    private long totalBytes;
    private long mobileBytes;
    private long wifiBytes;
    private long totalPackets;
    /**
     * Uid with the most mobile bytes and its byte count, recomputed by computeTotals; the Wi-Fi
     * pair below works the same way.
     */
    private long topMobileUid;
    private long topMobileBytes;
    private long topWifiUid;
    private long topWifiBytes;
    /**
     * Kept only as a fallback source of remaining charge in refreshBatteryRemaining.
     */
    private Intent intent;
    private NetworkTypeListener listener;
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
    /**
     * Grows across refreshes: collectUids only appends, so a uid stays tracked and keeps getting
     * snapshots after its process has gone.
     */
    private ArrayList<Integer> uids = new ArrayList();
    private PackageManager packageManager;
    /**
     * Orders by rx plus tx bytes with the largest first: when a1 has fewer bytes the delta is
     * negative and compare returns 1, placing a1 after a2. For example, totals of 500 and 800 give
     * a delta of -300, so the 800 entry comes first.
     */
    private final Comparator<AppTrafficStats> recordComparator = new Comparator<AppTrafficStats>() {
    public int compare(AppTrafficStats a1, AppTrafficStats a2) {
        long delta = a1.rxBytes + a1.txBytes - (a2.rxBytes + a2.txBytes);
        return delta == 0L ? 0 : (delta < 0L ? 1 : -1);
    }
    };

    /**
     * Building NetworkChangeReceiver registers it with the context, so connectivity broadcasts
     * arrive as soon as the monitor exists. The handler uses BackgroundThread's looper, so
     * refreshes, dumps and listener calls run on that thread rather than on the caller's.
     */
    public NetworkTrafficMonitor(Context context) {
        this.context = context;
        this.monitorHandler = new MonitorHandler(BackgroundThread.get().getLooper());
        this.lock = new Object();
        this.networkReceiver = new NetworkChangeReceiver();
        this.packageManager = this.context.getPackageManager();
    }

    /**
     * Set on each connectivity broadcast; within this class they are only logged.
     */
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    private String currentNetworkName = "";
    
    /**
     * Read by TrafficHistory.takeSnapshot to tag each newly opened record with the network it
     * starts on.
     */
    private int getCurrentNetworkType() {
        return this.currentNetworkType;
    }

    public Double getDisconnectedAveCurrent() {
        return this.disconnectedAveCurrent;
    }

    public long getDisconnectedDuration() {
        return this.disconnectedDuration;
    }

    public Double getConnectedAveCurrent() {
        return this.connectedAveCurrent;
    }

    public long getConnectedDuration() {
        return this.connectedDuration;
    }

    /**
     * Adds the uid of each running process not yet in uids. The contains check keeps one entry per
     * uid when several processes share it.
     */
    private void collectUids() {
        ActivityManager activityManager = (ActivityManager)this.context.getSystemService("activity");
        this.runningProcesses = activityManager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = this.runningProcesses.iterator();

        while(true) {
            while(iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = iterator.next();
                if (this.uids.contains(info.uid)) {
                    continue;
                }

                this.uids.add(info.uid);
            }

            return;
        }
    }

    /**
     * Battery charge is refreshed before the traffic refresh so the records opened by that
     * snapshot start from the current charge. On a fresh history the first snapshot only opens
     * records and adds nothing to the totals.
     */
    public void startMonitor() {
        Slog.d("VendorTrafficMonitor", "startMonitor");
        synchronized(this.lock) {
            this.monitoring = true;
            this.refreshBatteryRemaining();
            this.refreshTrafficStats();
        }
    }

    public boolean isMonitoring() {
        synchronized(this.lock) {
            return this.monitoring;
        }
    }

    /**
     * Clearing the histories here means the next startMonitor begins with empty record lists and
     * zeroed totals.
     */
    public void stopMonitor() {
        Slog.d("VendorTrafficMonitor", "stopMonitor");
        synchronized(this.lock) {
            this.monitoring = false;
            this.clearHistory();
        }
    }

    public void setThresholdCurrent(double currentInMah) {
        if (currentInMah > 0.0D) {
            this.thresholdCurrent = currentInMah;
        }
    }

    /**
     * A null intent keeps the previously stored copy but still refreshes the charge. The stored
     * intent is a clone, so later edits to the caller's object do not reach it.
     */
    public void setIntent(Intent intent) {
        synchronized(this.lock) {
            if (intent != null) {
                this.intent = (Intent)intent.clone();
            }

            this.refreshBatteryRemaining();
        }
    }

    private void refreshBatteryRemaining() {
        this.batteryRemaining = BatteryUtils.getBatteryRemaining(this.context);
        // Without the sysfs charge files, the remaining charge (mAh) comes from the battery intent.
        if (this.batteryRemaining <= 0 && this.intent != null) {
            this.batteryRemaining = this.intent.getIntExtra(BatteryManager.EXTRA_CHARGE_COUNTER, 0) / 1000;
        }
    }

    /**
     * Runs whether or not monitoring is on; monitoring only gates refreshes posted from
     * connectivity broadcasts.
     */
    public void refreshTrafficStats() {
        this.updateTrafficStats(this.currentNetworkType);
    }

    /**
     * Histories are refreshed first because both averages read the records that this refresh has
     * just closed.
     */
    private void updateTrafficStats(int netType) {
        synchronized(this.lock) {
            Slog.d("VendorTrafficMonitor", "updateTrafficStats " + " netType=" + netType + " mMonitoring=" + this.monitoring);
            this.refreshAllHistories(netType);
            this.updateConnectedAverages();
            this.updateDisconnectedAverages();
            // Fires only on a change from no network (negative previous type) to an active one,
            // and only when the disconnected average reaches the threshold. For example, an
            // average of 45 mA against the default 40 schedules the listener call.
            if (this.previousNetworkType < 0 && netType >= 0 && this.disconnectedAveCurrent >= this.thresholdCurrent) {
                this.scheduleTrafficUpdate();
            }

        }
    }

    /**
     * Only histories with traffic are printed. The record count sums their list sizes, which
     * include each open tail record that dumpRecords skips.
     */
    public void dumpTrafficHistory() {
        Slog.d("VendorTrafficMonitor", "===========dump trafficstats history==========");
        synchronized(this.lock) {
            Slog.d("VendorTrafficMonitor", "Mobile top:" + this.topMobileUid + " " + this.topMobileBytes);
            Slog.d("VendorTrafficMonitor", "Wifi   top:" + this.topWifiUid + " " + this.topWifiBytes);
            int recordCount = 0;
            Iterator<Integer> iterator = this.trafficHistories.keySet().iterator();

            while(iterator.hasNext()) {
                int uid = iterator.next();
                TrafficHistory history = this.trafficHistories.get(uid);
                if (history.getTotalBytes() > 0L) {
                    Slog.d("VendorTrafficMonitor", "---------------------------------------------------------->>");
                    Slog.d("VendorTrafficMonitor", "UID:" + uid);
                    Slog.d("VendorTrafficMonitor", "[" + history.getRxBytes() + "," + history.getRxPackets() + "," + history.getTxBytes() + "," + history.getTxPackets() + "][wifi:" + history.getWifiBytes() + ", mobile:" + history.getMobileBytes() + "]");
                    history.dumpRecords();
                    Slog.d("VendorTrafficMonitor", "---------------------------------------------------------->>");
                    recordCount += history.getRecordCount();
                }
            }

            Slog.d("VendorTrafficMonitor", "Total records size:" + recordCount);
        }
    }

    /**
     * Builds one entry per uid whose history has nonzero bytes, copying the accumulated summary
     * counters. packages stays null if no PackageManager was obtained.
     */
    public ArrayList<NetworkTrafficMonitor.AppTrafficStats> getAppRecords() {
        int recordCount = 0;
        synchronized(this.lock) {
            ArrayList<NetworkTrafficMonitor.AppTrafficStats> appArray = new ArrayList();
            Iterator<Integer> iterator = this.trafficHistories.keySet().iterator();

            while(true) {
                while(iterator.hasNext()) {
                    int uid = iterator.next();
                    TrafficHistory history = this.trafficHistories.get(uid);
                    if (history.getTotalBytes() > 0L) {
                        recordCount += history.getRecordCount();
                        NetworkTrafficMonitor.AppTrafficStats stats = new NetworkTrafficMonitor.AppTrafficStats();
                        stats.rxBytes = history.getRxBytes();
                        stats.txBytes = history.getTxBytes();
                        stats.rxPackets = history.getRxPackets();
                        stats.txPackets = history.getTxPackets();
                        stats.uid = uid;
                        if (this.packageManager != null) {
                            stats.packages = this.packageManager.getPackagesForUid(uid);
                        }

                        appArray.add(stats);
                        // Sorting after each add leaves the finished list ordered by total bytes,
                        // largest first.
                        Collections.sort(appArray, this.recordComparator);
                    }
                }

                Slog.d("VendorTrafficMonitor", "Total records size:" + recordCount + " app counts:" + appArray.size());
                return appArray;
            }
        }
    }

    /**
     * Returns the existing history for the uid, or creates, stores and returns a new one, so every
     * caller gets a non-null history.
     */
    private NetworkTrafficMonitor.TrafficHistory findOrCreateHistory(int uid) {
        if (this.debugLog) {
            Slog.d("VendorTrafficMonitor", "findOrCreateHistory uid=" + uid);
        }

        NetworkTrafficMonitor.TrafficHistory history = null;
        NetworkTrafficMonitor.TrafficHistory created = null;
        history = this.trafficHistories.get(uid);
        if (history == null) {
            if (this.debugLog) {
                Slog.d("VendorTrafficMonitor", "creat new history for " + uid);
            }

            created = new NetworkTrafficMonitor.TrafficHistory(uid);
        } else if (this.debugLog) {
            Slog.d("VendorTrafficMonitor", "get existing history for " + uid);
        }

        if (created != null) {
            history = created;
            this.trafficHistories.put(uid, created);
        }

        return history;
    }

    public long getMobileBytes() {
        return this.mobileBytes;
    }

    public long getWifiBytes() {
        return this.wifiBytes;
    }

    /**
     * Returns 0 when no uid had mobile bytes, because computeTotals records a uid even when the
     * winning count is zero.
     */
    public long getTopMobileUid() {
        return this.topMobileBytes > 0L ? this.topMobileUid : 0L;
    }

    public long getTopWifiUid() {
        return this.topWifiBytes > 0L ? this.topWifiUid : 0L;
    }

    public long getTopMobileBytes() {
        return this.topMobileBytes;
    }

    public long getTopWifiBytes() {
        return this.topWifiBytes;
    }

    /**
     * Recomputes every total from scratch over all histories. Because the top checks use >=, a tie
     * goes to the uid visited later, and with all counts at zero the last uid visited becomes the
     * top uid with 0 bytes.
     */
    public void computeTotals() {
        synchronized(this.lock) {
            this.wifiBytes = 0L;
            this.mobileBytes = 0L;
            this.totalBytes = 0L;
            this.totalPackets = 0L;
            this.topMobileUid = 0L;
            this.topMobileBytes = 0L;
            this.topWifiUid = 0L;
            this.topWifiBytes = 0L;
            if (this.trafficHistories != null) {
                Iterator<Integer> iterator = this.trafficHistories.keySet().iterator();

                while(true) {
                    int uid;
                    TrafficHistory history;
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        uid = iterator.next();
                        history = this.trafficHistories.get(uid);
                    } while(history == null);

                    this.wifiBytes += history.getWifiBytes();
                    this.mobileBytes += history.getMobileBytes();
                    this.totalBytes += history.getTotalBytes();
                    this.totalPackets += history.getTotalPackets();
                    if (history.getMobileBytes() >= this.topMobileBytes) {
                        this.topMobileBytes = history.getMobileBytes();
                        this.topMobileUid = uid;
                    }

                    if (history.getWifiBytes() >= this.topWifiBytes) {
                        this.topWifiBytes = history.getWifiBytes();
                        this.topWifiUid = uid;
                    }
                }
            }
        }
    }

    /**
     * Snapshots every known uid in one pass, then recomputes totals. Each snapshot takes its
     * network type from currentNetworkType.
     */
    private void refreshAllHistories(int netType) {
        this.collectUids();
        if (this.uids != null) {
            Iterator<Integer> iterator = this.uids.iterator();

            while(iterator.hasNext()) {
                int uid = iterator.next();
                this.updateHistory(uid, netType);
            }
        }

        this.computeTotals();
    }

    private void updateHistory(int uid, int netType) {
        NetworkTrafficMonitor.TrafficHistory history = this.findOrCreateHistory(uid);
        history.updateTraffic(true);
    }

    /**
     * Resets the top uids to -1 here, whereas computeTotals resets them to 0; the top-uid getters
     * still return 0 for either, since the byte counts are zero.
     */
    public void clearHistory() {
        Slog.d("VendorTrafficMonitor", "clear all");
        synchronized(this.lock) {
            if (this.trafficHistories != null) {
                Iterator<Integer> iterator = this.trafficHistories.keySet().iterator();

                while(iterator.hasNext()) {
                    int uid = iterator.next();
                    NetworkTrafficMonitor.TrafficHistory history = this.trafficHistories.get(uid);
                    history.clear();
                }

                this.trafficHistories.clear();
            }

            this.totalBytes = 0L;
            this.totalPackets = 0L;
            this.mobileBytes = 0L;
            this.wifiBytes = 0L;
            this.topMobileUid = -1L;
            this.topMobileBytes = 0L;
            this.topWifiUid = -1L;
            this.topWifiBytes = 0L;
        }
    }

    /**
     * Reads the records of the history at index 0 only; all histories are snapshotted in the same
     * pass and share the one battery field, so their records carry matching charge values.
     */
    public ArrayList<Double> getDisconnectedCurrents() {
        ArrayList<Double> list = new ArrayList();
        synchronized(this.lock) {
            if (this.trafficHistories != null && this.trafficHistories.size() > 0) {
                NetworkTrafficMonitor.TrafficHistory history = this.trafficHistories.valueAt(0);
                Iterator<NetworkTrafficMonitor.TrafficHistory.TrafficRecord> iterator = history.getRecords().iterator();

                while(iterator.hasNext()) {
                    NetworkTrafficMonitor.TrafficHistory.TrafficRecord record = iterator.next();
                    if (record.netType < 0 && !record.isOpen()) {
                        list.add(record.current);
                        Slog.d("VendorTrafficMonitor", "getNetWorkDisconnedAveCurrent: " + record.toString());
                    }
                }
            }

            return list;
        }
    }

    /**
     * Sums battery drop and elapsed time across closed records taken while no network was active,
     * which come from the history at index 0.
     */
    public void updateDisconnectedAverages() {
        int totalDeltaBc = 0;
        long totalDeltaTime = 0L;
        synchronized(this.lock) {
            if (this.trafficHistories != null && this.trafficHistories.size() > 0) {
                NetworkTrafficMonitor.TrafficHistory history = this.trafficHistories.valueAt(0);
                Iterator<NetworkTrafficMonitor.TrafficHistory.TrafficRecord> iterator = history.getRecords().iterator();

                while(iterator.hasNext()) {
                    NetworkTrafficMonitor.TrafficHistory.TrafficRecord record = iterator.next();
                    if (record.netType < 0 && !record.isOpen()) {
                        // Example: two closed disconnected records, each dropping 10 mAh over
                        // 900000 ms, sum to 20 mAh over 1800000 ms.
                        totalDeltaBc += record.getStartBattery() - record.getEndBattery();
                        totalDeltaTime += record.getEndElapsed() - record.getStartElapsed();
                    }
                }
            }
        }

        // Average current in mA: battery drop per hour over the summed elapsed time
        double disconnectedAveCurrent = 0.0D;
        // An average is computed only when the summed elapsed milliseconds exceed
        // minDisconnectedDuration (900000 ms, i.e. 15 minutes). Shorter totals report 0.
        if (totalDeltaTime > this.minDisconnectedDuration && totalDeltaTime > 0L) {
            // Continuing the example: 20 * 3600000 / 1800000 = 40 mA. The division runs in long
            // arithmetic before widening to double, so the average is a whole number, e.g. 25 mAh
            // over 1000000 ms gives 90.
            disconnectedAveCurrent = totalDeltaBc * 3600000L / totalDeltaTime;
        }

        this.disconnectedAveCurrent = disconnectedAveCurrent;
        this.disconnectedDuration = totalDeltaTime;
        Slog.d("VendorTrafficMonitor", "getEntireNetWorkDisconnedAveCurrent: " + disconnectedAveCurrent + " / " + totalDeltaTime);
    }

    /**
     * Same as getDisconnectedCurrents, but it collects per-record currents for closed records
     * taken while a network was active.
     */
    public ArrayList<Double> getConnectedCurrents() {
        ArrayList<Double> list = new ArrayList();
        synchronized(this.lock) {
            if (this.trafficHistories != null && this.trafficHistories.size() > 0) {
                NetworkTrafficMonitor.TrafficHistory history = this.trafficHistories.valueAt(0);
                Iterator<NetworkTrafficMonitor.TrafficHistory.TrafficRecord> iterator = history.getRecords().iterator();

                while(iterator.hasNext()) {
                    NetworkTrafficMonitor.TrafficHistory.TrafficRecord record = iterator.next();
                    if (record.netType >= 0 && !record.isOpen()) {
                        list.add(record.current);
                        Slog.d("VendorTrafficMonitor", "getNetWorkConnectedAveCurrent: " + record.toString());
                    }
                }
            }

            return list;
        }
    }

    /**
     * Same summing as updateDisconnectedAverages, but over closed records with a non-negative
     * network type.
     */
    public void updateConnectedAverages() {
        int totalDeltaBc = 0;
        long totalDeltaTime = 0L;
        synchronized(this.lock) {
            if (this.trafficHistories != null && this.trafficHistories.size() > 0) {
                NetworkTrafficMonitor.TrafficHistory history = this.trafficHistories.valueAt(0);
                Iterator<NetworkTrafficMonitor.TrafficHistory.TrafficRecord> iterator = history.getRecords().iterator();

                while(iterator.hasNext()) {
                    NetworkTrafficMonitor.TrafficHistory.TrafficRecord record = iterator.next();
                    if (record.netType >= 0 && !record.isOpen()) {
                        totalDeltaBc += record.getStartBattery() - record.getEndBattery();
                        totalDeltaTime += record.getEndElapsed() - record.getStartElapsed();
                    }
                }
            }
        }

        double connectedAveCurrent = 0.0D;
        // Unlike the disconnected average, there is no minimum duration: any positive summed time
        // yields an average.
        if (totalDeltaTime > 0L) {
            connectedAveCurrent = totalDeltaBc * 3600000L / totalDeltaTime;
        }

        this.connectedAveCurrent = connectedAveCurrent;
        this.connectedDuration = totalDeltaTime;
        Slog.d("VendorTrafficMonitor", "getEntireNetWorkConnedAveCurrent: " + connectedAveCurrent + " / " + totalDeltaTime);
    }

    /**
     * Removing a pending message 4 first keeps at most one listener call queued. The 50 ms delay
     * lets it run after the current refresh releases the lock.
     */
    private void scheduleTrafficUpdate() {
        if (this.monitorHandler.hasMessages(4)) {
            this.monitorHandler.removeMessages(4);
        }

        Message msg = this.monitorHandler.obtainMessage(4);
        this.monitorHandler.sendMessageDelayed(msg, 50L);
    }

    public void setListener(NetworkTrafficMonitor.NetworkTypeListener listener) {
        this.listener = listener;
    }
    
    /**
     * True only when a Wi-Fi NetworkInfo exists and reports both available and connected; a null
     * context returns false.
     */
    public static boolean isWifiAvailable(Context context) {
        if (context == null) {
            return false;
        } else {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService("connectivity");
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        }
    }

    public static boolean isMobileAvailable(Context context) {
        if (context == null) {
            return false;
        } else {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService("connectivity");
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        }
    }

    /**
     * Returns "NONE" when there is no ConnectivityManager or no active network, otherwise the
     * active network's type name.
     */
    public static String getActiveNetworkTypeName(Context context) {
        String result = "NONE";
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                result = activeNetwork.getTypeName();
                if (activeNetwork.isAvailable()) {
                    activeNetwork.getExtraInfo();
                    activeNetwork.getState().toString();
                    activeNetwork.getDetailedState().toString();
                }
            }
        }
        return result;
    }


    /**
     * Returns -1 when there is no active network. The rest of the class relies on that negative
     * value to mean disconnected.
     */
    public static int getActiveNetworkType(Context context) {
        int result = -1;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                result = activeNetwork.getType();
                if (activeNetwork.isAvailable()) {
                    result = activeNetwork.getType();
                    activeNetwork.getExtraInfo();
                    activeNetwork.getState().toString();
                    activeNetwork.getDetailedState().toString();
                }
            }
        }
        return result;
    }

    /**
     * Device-wide rx plus tx bytes. The receiver calls this and getMobileTrafficBytes only for
     * their log output.
     */
    public static long getTotalTrafficBytes() {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        Slog.d("VendorTrafficMonitor", "getTotalTrafficRxTxBytes [" + rx + "," + tx + "]");
        return rx + tx;
    }

    public static long getMobileTrafficBytes() {
        long tx = TrafficStats.getMobileTxBytes();
        long rx = TrafficStats.getMobileRxBytes();
        Slog.d("VendorTrafficMonitor", "getTotalMobileTrafficRxTxBytes [" + rx + "," + tx + "]");
        return rx + tx;
    }


    /**
     * Formats a wall-clock millisecond timestamp with the default time zone, using a new formatter
     * on each call.
     */
    public static String formatTime(long timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(timeStamp);
        String res = format.format(date);
        return res;
    }

    /**
     * Per-uid snapshot returned by getAppRecords; packages may be null when no PackageManager was
     * available or the uid has no packages.
     */
    public class AppTrafficStats {
        int uid;
        String[] packages;
        long rxPackets;
        long txPackets;
        long rxBytes;
        long txBytes;

        /**
         * Joins the uid's package names after sorting them. Process.SYSTEM_UID always yields the
         * label "SYSTEM_UID" instead.
         */
        public String getPackageNames() {
            StringBuilder pkgBuilder = new StringBuilder();
            int pkgCount;
            if (this.packages != null) {
                // Sorts the stored array in place, so later reads of packages see the sorted
                // order.
                Arrays.sort(this.packages);
                pkgCount = this.packages.length;
                for(int i = 0; i < pkgCount; ++i) {

                    pkgBuilder.append(this.packages[i]);
                    // When there is more than one package, a backslash follows every name,
                    // including the last. For example, ["b","a"] becomes "a\b\", while a single
                    // package yields just its name.
                    if (pkgCount > 1) {
                        pkgBuilder.append("\\");
                    }
                }
            }
            if(uid == Process.SYSTEM_UID)
                return "SYSTEM_UID";
            else
                return pkgBuilder.toString();
        }

        /**
         * Builds the same package join as getPackageNames, but without the SYSTEM_UID
         * substitution, inside a brace-delimited summary of the uid's counters.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            StringBuilder pkgBuilder = new StringBuilder();
            int pkgCount;
            if (this.packages != null) {
                Arrays.sort(this.packages);
                pkgCount = this.packages.length;
                for(int i = 0; i < pkgCount; ++i) {

                    pkgBuilder.append(this.packages[i]);
                    if (pkgCount > 1) {
                        pkgBuilder.append("\\");
                    }
                }
            }
            return sb.append("{")
                    .append("uid:" + this.uid)
                    .append(", pkg:" + pkgBuilder.toString())
                    .append(", total:" + (this.rxBytes + this.txBytes))
                    .append(", rx:" + this.rxBytes)
                    .append(", tx:" + this.txBytes)
                    .append(", rp:" + this.rxPackets)
                    .append(", tp:" + this.txPackets)
                    .append("}")
                    .toString();
        }


    }

    /**
     * Registers itself for CONNECTIVITY_CHANGE in its constructor, so creating it is enough to
     * start receiving broadcasts.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        NetworkInfo.State wifiState = null;
        NetworkInfo.State mobileState = null;
        ConnectivityManager connectivityManager = null;
        TelephonyManager telephonyManager = null;
        boolean initialized = true;

        public NetworkChangeReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            NetworkTrafficMonitor.this.context.registerReceiver(this, intentFilter);
        }

        public void onReceive(Context context, Intent intent) {
            Slog.d("VendorTrafficMonitor", "onReceive " + intent.getAction());
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                this.updateConnectionState();
            }

        }

        /**
         * Reads the active network type, and only when it differs from currentNetworkType does it
         * shift the old value into previousNetworkType and request a refresh. Repeated broadcasts
         * for the same network therefore close no records.
         */
        private void updateConnectionState() {
            NetworkTrafficMonitor.this.wifiConnected = isWifiAvailable(NetworkTrafficMonitor.this.context);
            NetworkTrafficMonitor.this.mobileConnected = isMobileAvailable(NetworkTrafficMonitor.this.context);
            Slog.d("VendorTrafficMonitor", "isWifiConnected=" + NetworkTrafficMonitor.this.wifiConnected);
            Slog.d("VendorTrafficMonitor", "isMobileConnected=" + NetworkTrafficMonitor.this.mobileConnected);
            getTotalTrafficBytes();
            getMobileTrafficBytes();
            String name = NetworkTrafficMonitor.getActiveNetworkTypeName(NetworkTrafficMonitor.this.context);
            int type = NetworkTrafficMonitor.getActiveNetworkType(NetworkTrafficMonitor.this.context);

            if (NetworkTrafficMonitor.this.currentNetworkType != type) {
                NetworkTrafficMonitor.this.currentNetworkName = name;
                NetworkTrafficMonitor.this.previousNetworkType = NetworkTrafficMonitor.this.currentNetworkType;
                NetworkTrafficMonitor.this.currentNetworkType = type;
                this.sendTrafficUpdate();
            }

            Slog.d("VendorTrafficMonitor", "mCurrentNetwork=" + NetworkTrafficMonitor.this.currentNetworkType);
        }

        /**
         * Posts message 2 with no delay, and only while monitoring. Removing any pending message 2
         * first collapses a burst of changes into one refresh.
         */
        public void sendTrafficUpdate() {
            if (NetworkTrafficMonitor.this.isMonitoring()) {
                if (NetworkTrafficMonitor.this.monitorHandler.hasMessages(2)) {
                    NetworkTrafficMonitor.this.monitorHandler.removeMessages(2);
                }

                Message msg = NetworkTrafficMonitor.this.monitorHandler.obtainMessage(2);
                NetworkTrafficMonitor.this.monitorHandler.sendMessageDelayed(msg, 0L);
            }
        }
    }

    public class MonitorHandler extends Handler {
        public MonitorHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message 2 refreshes traffic, 3 dumps histories and 4 notifies the listener; 0, 1 and any
         * other value are ignored.
         */
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                case 1:
                default:
                    break;
                case 2:
                    // refreshTrafficStats takes the same lock again inside updateTrafficStats;
                    // Java monitors are reentrant, so the nested acquire succeeds.
                    synchronized(NetworkTrafficMonitor.this.lock) {
                        NetworkTrafficMonitor.this.refreshTrafficStats();
                        break;
                    }
                case 3:
                    NetworkTrafficMonitor.this.dumpTrafficHistory();
                    break;
                case 4:
                    // Passes previousNetworkType as read when the message runs. After a reconnect
                    // that is the negative disconnected type, unless another change arrived during
                    // the 50 ms delay.
                    if (NetworkTrafficMonitor.this.listener != null) {
                        NetworkTrafficMonitor.this.listener.onNetworkTypeChanged(NetworkTrafficMonitor.this.previousNetworkType);
                    }
            }

        }
    }




    /**
     * Traffic history for one uid: a list of records, each covering the span between two
     * consecutive snapshots, plus running totals built from the closed records.
     */
    private class TrafficHistory {
        private final ArrayList<NetworkTrafficMonitor.TrafficHistory.TrafficRecord> records = new ArrayList();
    public boolean debugLog = false;
    private long rxBytes;
    private long rxPackets;
    private long txBytes;
    private long txPackets;
    private long totalBytes;
    private long totalPackets;
    private long wifiBytes;
    private long mobileBytes;
    private int uid;




    public ArrayList<NetworkTrafficMonitor.TrafficHistory.TrafficRecord> getRecords() {
        return this.records;
    }

    public void clear() {
        this.rxBytes = this.txBytes = 0L;
        this.rxPackets = this.txPackets = 0L;
        this.totalBytes = this.totalPackets = 0L;
        this.wifiBytes = this.mobileBytes = 0L;
        if (this.records != null) {
            this.records.clear();
        }
    }

    public TrafficHistory(int uid) {
        this.uid = uid;
    }

    /**
     * New records open with the given counters as their base.
     */
    private void addRecord(long rxBytes, long rxPackets, long txBytes, long txPackets, int netType) {
        if (this.records != null) {
            NetworkTrafficMonitor.TrafficHistory.TrafficRecord record = new NetworkTrafficMonitor.TrafficHistory.TrafficRecord(rxBytes, rxPackets, txBytes, txPackets, netType);
            this.records.add(record);
        }

    }

    /**
     * Snapshot first, then the summary, then the trim, so a closed record is counted in the totals
     * even if trimming later drops it.
     */
    public void updateTraffic(boolean flag) {
        if (this.debugLog) {
            Slog.d("VendorTrafficMonitor", "updateTrafficData  UID=" + this.uid + "...........");
        }

        NetworkTrafficMonitor.TrafficHistory.TrafficRecord delta = this.takeSnapshot();
        if (this.debugLog && delta != null) {
            Slog.d("VendorTrafficMonitor", "deta " + delta.toString());
        }

        this.updateSummary(delta);
        this.trimRecords();
    }

    private void updateSummary(NetworkTrafficMonitor.TrafficHistory.TrafficRecord delta) {
        if (delta != null) {
            this.rxBytes += delta.getRxBytes();
            this.txBytes += delta.getTxBytes();
            this.rxPackets += delta.getRxPacketsCount();
            this.txPackets += delta.getTxPacketsCount();
            this.totalBytes = this.rxBytes + this.txBytes;
            this.totalPackets = this.rxPackets + this.txPackets;
            // The record's type is the network type when the record opened, so traffic is credited
            // to that network. Any other type, including -1 for no network, counts only toward the
            // totals.
            if (delta.getNetType() == ConnectivityManager.TYPE_WIFI) {
                this.wifiBytes += delta.getRxBytes() + delta.getTxBytes();
            } else if (delta.getNetType() == ConnectivityManager.TYPE_MOBILE) {
                this.mobileBytes += delta.getRxBytes() + delta.getTxBytes();
            }

            if (this.debugLog) {
                Slog.d("VendorTrafficMonitor", "updateTrafficSummary UID=" + this.uid + " mTotalBytes=" + this.totalBytes + " mTotalPackets=" + this.totalPackets + " mTotalWifiBytes=" + this.wifiBytes + " mTotalMobileBytes=" + this.mobileBytes);
            }

        }
    }

    /**
     * Once the list reaches 2048 records, the oldest 1024 are removed, leaving 1024 with the open
     * tail record last.
     */
    private void trimRecords() {
        if (this.records != null && this.records.size() >= 2048) {
            Slog.d("VendorTrafficMonitor", "FULL SIZED");

            for(int i = 0; i < 1024; ++i) {
                this.records.remove(0);
            }

        }
    }

    public long getRxBytes() {
        return this.rxBytes;
    }

    public long getTxBytes() {
        return this.txBytes;
    }

    public long getRxPackets() {
        return this.rxPackets;
    }

    public long getTxPackets() {
        return this.txPackets;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public long getTotalPackets() {
        return this.totalPackets;
    }

    public long getWifiBytes() {
        return this.wifiBytes;
    }

    public long getMobileBytes() {
        return this.mobileBytes;
    }
    
    /**
     * The first call opens a record whose base equals the current counters; updating it with the
     * same values gives zero deltas, and null is returned so the summary is unchanged. Later calls
     * close the tail record at the current counters, open a new one based on them, and return the
     * closed record as the delta.
     */
    private NetworkTrafficMonitor.TrafficHistory.TrafficRecord takeSnapshot() {
        long rxBytes = TrafficStats.getUidRxBytes(this.uid);
        long rxPackets = TrafficStats.getUidRxPackets(this.uid);
        long txBytes = TrafficStats.getUidTxBytes(this.uid);
        long txPackets = TrafficStats.getUidTxPackets(this.uid);
        if (this.debugLog) {
            Slog.d("VendorTrafficMonitor", "traffic snap uid=" + this.uid + " [" + rxBytes + "," + rxPackets + "," + txBytes + "," + txPackets + "]");
        }

        int netType = NetworkTrafficMonitor.this.getCurrentNetworkType();
        if (this.records != null) {
            int size;
            if (this.records.size() == 0) {
                if (this.debugLog) {
                    Slog.d("VendorTrafficMonitor", "new record...");
                }

                this.addRecord(rxBytes, rxPackets, txBytes, txPackets, netType);
                this.records.size();
                NetworkTrafficMonitor.TrafficHistory.TrafficRecord firstRecord = (NetworkTrafficMonitor.TrafficHistory.TrafficRecord)this.records.get(0);
                if (firstRecord != null) {
                    firstRecord.update(rxBytes, rxPackets, txBytes, txPackets);
                }
            } else {
                if (this.debugLog) {
                    Slog.d("VendorTrafficMonitor", "update record...");
                }

                // The closed record keeps the network type it was opened with, so a network change
                // closes a record tagged with the old type and opens one tagged with the new type.
                size = this.records.size();
                if (size > 0) {
                    NetworkTrafficMonitor.TrafficHistory.TrafficRecord lastRecord = (NetworkTrafficMonitor.TrafficHistory.TrafficRecord)this.records.get(size - 1);
                    lastRecord.update(rxBytes, rxPackets, txBytes, txPackets);
                    lastRecord.finish();
                    this.addRecord(rxBytes, rxPackets, txBytes, txPackets, netType);
                    return lastRecord;
                }
            }
        }

        return null;
    }
    
    /**
     * Skips the open tail record, whose end time and end battery are not yet set.
     */
    public void dumpRecords() {
        Iterator<NetworkTrafficMonitor.TrafficHistory.TrafficRecord> iterator = this.records.iterator();

        while(iterator.hasNext()) {
            NetworkTrafficMonitor.TrafficHistory.TrafficRecord record = iterator.next();
            if (!record.isOpen()) {
                Slog.d("VendorTrafficMonitor", record.toString());
            }
        }

    }

    public int getRecordCount() {
        return this.records != null ? this.records.size() : 0;
    }

    /**
     * Holds TrafficStats counters at open as the base values, the growth since then as rx and tx
     * values, wall-clock times for display, and elapsed times and charge values for computing
     * current.
     */
    public class TrafficRecord {
        private double current;
        private int startBattery;
        private int endBattery;
        private int netType;
        private long baseRxBytes;
        private long baseRxPackets;
        private long baseTxBytes;
        private long baseTxPackets;
        private long rxBytes;
        private long rxPackets;
        private long txBytes;
        private long txPackets;
        private long totalBytes;
        private long totalPackets;
        private boolean open;
        private long startTime;
        private long endTime;
        private long startElapsed;
        private long endElapsed;

        public TrafficRecord(long rxBytes, long rxPackets, long txBytes, long txPackets, int net) {
            this.baseRxBytes = rxBytes;
            this.baseRxPackets = rxPackets;
            this.baseTxBytes = txBytes;
            this.baseTxPackets = txPackets;
            this.netType = net;
            this.startTime = System.currentTimeMillis();
            this.startElapsed = SystemClock.elapsedRealtime();
            // A record starts out open, and finish() closes it. The averaging and dump filters
            // select !isOpen(), which picks only closed records with an end time and end battery,
            // and always skips the open tail record.
            this.open = true;
            // The battery value comes from the batteryRemaining field, which is refreshed only by
            // startMonitor and setIntent. Start and end battery differ only if one of those ran
            // between snapshots.
            this.startBattery = NetworkTrafficMonitor.this.batteryRemaining;
        }

        /**
         * Stamps the end and derives current as charge drop per hour: for example, 10 mAh dropped
         * over 900000 ms gives 10 * 3600000 / 900000 = 40.00 mA. A zero elapsed span gives 0
         * instead of dividing by zero.
         */
        private void finish() {
            this.endTime = System.currentTimeMillis();
            this.endElapsed = SystemClock.elapsedRealtime();
            this.open = false;
            this.endBattery = NetworkTrafficMonitor.this.batteryRemaining;
            if (TrafficHistory.this.debugLog) {
                Slog.d("VendorTrafficMonitor_record", "DELTA BC:" + (this.startBattery - this.endBattery) + " DELTA TIME:" + (this.endElapsed - this.startElapsed));
            }

            if (this.endElapsed - this.startElapsed > 0L) {
                this.current = (double)((this.startBattery - this.endBattery) * 3600000L) / (this.endElapsed - this.startElapsed);
            } else {
                this.current = 0.0D;
            }

            if (TrafficHistory.this.debugLog) {
                Slog.d("VendorTrafficMonitor_record", "mCurrent:" + String.format("%.2fmA", this.current));
            }

        }

        /**
         * Computes growth since the base counters and adds only positive deltas, so a counter that
         * went backwards adds nothing. For example, a base of 1000 rx bytes read again at 1500
         * adds 500. takeSnapshot calls this once per record, right before finish.
         */
        public void update(long rxBytes, long rxPackets, long txBytes, long txPackets) {
            long deltaRxBytes = rxBytes - this.baseRxBytes;
            long deltaRxPackets = rxPackets - this.baseRxPackets;
            long deltaTxBytes = txBytes - this.baseTxBytes;
            long deltaTxPackets = txPackets - this.baseTxPackets;
            if (deltaRxBytes > 0L) {
                this.rxBytes += deltaRxBytes;
            }

            if (deltaRxPackets > 0L) {
                this.rxPackets += deltaRxPackets;
            }

            if (deltaTxBytes > 0L) {
                this.txBytes += deltaTxBytes;
            }

            if (deltaTxPackets > 0L) {
                this.txPackets += deltaTxPackets;
            }

            this.totalBytes = this.rxBytes + this.txBytes;
            this.totalPackets = this.txPackets + this.rxPackets;
            if (TrafficHistory.this.debugLog) {
                Slog.d("VendorTrafficMonitor_record", "update recordData: " + this.rxBytes + "/" + this.rxPackets + "/" + this.txBytes + "/" + this.txPackets);
            }

        }

        public long getRxBytes() {
            return this.rxBytes;
        }

        public long getRxPacketsCount() {
            return this.rxPackets;
        }

        public long getTxBytes() {
            return this.txBytes;
        }

        public long getTxPacketsCount() {
            return this.txPackets;
        }

        public boolean isOpen() {
            return this.open;
        }

        public int getNetType() {
            return this.netType;
        }

        public long getStartElapsed() {
            return this.startElapsed;
        }

        public long getEndElapsed() {
            return this.endElapsed;
        }

        public int getStartBattery() {
            return this.startBattery;
        }

        public int getEndBattery() {
            return this.endBattery;
        }

        /**
         * Formats both times with formatTime; on an open record the end time is still 0, which is
         * why the dump prints only closed records.
         */
        public String toString() {
            String result = "[ ";
            result = result + "netType:" + this.netType;
            result = result + " from:" + formatTime(this.startTime);
            result = result + " to:" + formatTime(this.endTime) + ",";
            result = result + " rxBytes:" + this.rxBytes + ",";
            result = result + " rxPackets:" + this.rxPackets + ",";
            result = result + " txBytes:" + this.txBytes + ",";
            result = result + " txPackets:" + this.txPackets;
            result = result + " current:" + String.format("%.2fmA", this.current);
            result = result + " battRm0:" + this.startBattery;
            result = result + " battRm1:" + this.endBattery;
            result = result + " ]";
            return result;
        }
    }
    }

    /**
     * Called on the handler thread with the network type that was current before the device
     * reconnected.
     */
    public interface NetworkTypeListener {
        void onNetworkTypeChanged(int networkType);
    }
}
