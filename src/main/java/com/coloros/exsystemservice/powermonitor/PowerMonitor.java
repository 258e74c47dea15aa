/*
 * The binder is published in onStart, and the screen, connectivity and battery receivers are
 * registered right after it. The enabled flag is volatile because binder threads write it while
 * other threads read it. Each record queue is its own lock, and every access to a queue
 * synchronizes on it. The traffic monitor's listener calls onDisconnectedDrainHigh, which copies
 * both durations into NetworkDiagnostics before it may diagnose, and it keeps the result only for
 * dump output.
 */
package com.coloros.exsystemservice.powermonitor;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.util.Slog;

import com.coloros.exsystemservice.ColorSystemService;
import com.oplus.app.OplusAlarmInfo;
import com.oplus.app.OplusWakeLockInfo;
import com.oplus.os.OplusPowerMonitor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.ToLongFunction;

/**
 * The power monitor service. Keeps the alarm and wake-lock records the framework hands in and
 * counts wake-up alarms per package; between start and stop the traffic monitor snapshots traffic
 * and battery charge on each connectivity change; when the drain while disconnected was high, the
 * durations go to NetworkDiagnostics and it diagnoses the modem's activity. Screen and network
 * changes reach NetworkDiagnostics, battery intents the traffic monitor.
 */
public class PowerMonitor extends ColorSystemService {
    private static final String TAG = "PowerMonitor";
    public static final String SERVICE_NAME = "oplus_power_monitor";
    private static final String VERSION = "1.0";
    /** notifyEvent: the data is a comma-separated list of "type#package" app categories. */
    public static final int EVENT_APP_CATEGORIES = 1;
    /**
     * Read through the HIDL helper, and only inside dump.
     */
    private static final String RPMH_STATS = "/sys/power/rpmh_stats/master_stats";

    private final BoundedQueue<OplusAlarmInfo> alarmInfos = new BoundedQueue<>();
    private final BoundedQueue<OplusWakeLockInfo> wakeLockInfos = new BoundedQueue<>();
    private final AlarmMonitor alarmMonitor = new AlarmMonitor();
    private final AppCategoryList appCategoryList;
    private final NetworkTrafficMonitor trafficMonitor;
    private final NetworkDiagnostics networkDiagnostics;
    private volatile boolean enabled = true;
    /**
     * Stays 0 until the first diagnosis runs, and it is kept when diagnosis is disabled.
     */
    private volatile int lastDiagnoseType = 0;

    public PowerMonitor(Context context) {
        super(context);
        this.appCategoryList = new AppCategoryList(context);
        this.trafficMonitor = new NetworkTrafficMonitor(context);
        this.networkDiagnostics = new NetworkDiagnostics(this, context, context.getMainLooper());
        // The initial true is pushed so diagnostics starts in the same state as this service.
        this.networkDiagnostics.setFeatureEnabled(this.enabled);
        // The reported network type is ignored; only the durations held by the traffic monitor are
        // used.
        this.trafficMonitor.setListener(networkType -> onDisconnectedDrainHigh());
    }

    @Override
    public void onStart() {
        publishBinderService(SERVICE_NAME, new BinderService());
        Context context = getContext();
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The filter has only the two screen actions, so any action other than screen-on means
        // screen-off.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    networkDiagnostics.onScreenOn();
                } else {
                    networkDiagnostics.onScreenOff();
                }
            }
        }, screenFilter);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The active type is queried again instead of being read from intent extras.
                networkDiagnostics.onNetworkTypeChanged(NetworkSwitcher.getActiveNetworkType(context));
            }
        }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the last
        // battery intent, or null when there is none.
        Intent battery = context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                trafficMonitor.setIntent(intent);
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // This seeds the traffic monitor with the current battery state before the first change
        // broadcast arrives.
        this.trafficMonitor.setIntent(battery);
    }

    @Override
    public void onBootPhase(int phase) {
        if (phase == PHASE_BOOT_COMPLETED) {
            // Connectivity receivers fire only on changes, so the network type at boot is pushed
            // explicitly here.
            this.networkDiagnostics.onBootCompleted();
            this.networkDiagnostics.onNetworkTypeChanged(NetworkSwitcher.getActiveNetworkType(getContext()));
        }
    }

    /**
     * Durations are updated even while the feature is off; only the diagnosis and lastDiagnoseType
     * depend on it.
     */
    private void onDisconnectedDrainHigh() {
        this.networkDiagnostics.setConnectedDuration(this.trafficMonitor.getConnectedDuration());
        this.networkDiagnostics.setDisconnectedDuration(this.trafficMonitor.getDisconnectedDuration());
        if (this.networkDiagnostics.isFeatureEnabled()) {
            this.lastDiagnoseType = this.networkDiagnostics.diagnose();
        }
    }

    /**
     * Every type except RTC and ELAPSED_REALTIME counts as a wake-up, so RTC_WAKEUP,
     * ELAPSED_REALTIME_WAKEUP and any other value are counted.
     */
    private static boolean isWakeupType(int type) {
        return type != AlarmManager.RTC && type != AlarmManager.ELAPSED_REALTIME;
    }

    private final class BinderService extends OplusPowerMonitor.Stub {
        @Override
        public void start() {
            // Wake-up counts restart with each monitoring session, but the alarm and wake-lock
            // queues are not cleared.
            alarmMonitor.reset();
            trafficMonitor.startMonitor();
        }

        @Override
        public void stop() {
            trafficMonitor.stopMonitor();
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Disabling stops new alarm and wake-lock records from being added; removeWakeLockInfo
            // does not check the flag.
            PowerMonitor.this.enabled = enabled;
            networkDiagnostics.setFeatureEnabled(enabled);
        }

        @Override
        public void notifyEvent(int event, String data) {
            Slog.d(TAG, "notifyEvent " + event + " " + data);
            // Other event codes are only logged.
            if (event == EVENT_APP_CATEGORIES) {
                appCategoryList.setCategoriesFromString(data);
            }
        }

        @Override
        public String getVersion() {
            return VERSION;
        }

        @Override
        public String getConfig() {
            return "enabled=" + enabled + ",monitoring=" + trafficMonitor.isMonitoring();
        }

        @Override
        public void addAlarmInfo(OplusAlarmInfo info) {
            // Only the queue insertion happens under the queue lock; the AlarmMonitor counters are
            // updated outside it. The per-app count gets every alarm, including non-wake-up types,
            // together with its type.
            if (!enabled || info == null) {
                return;
            }
            synchronized (alarmInfos) {
                alarmInfos.add(info);
            }
            if (isWakeupType(info.type)) {
                alarmMonitor.incrementWakeupCount();
            }
            alarmMonitor.increaseAppWakeup(info.type, info.packageName);
        }

        @Override
        public List<OplusAlarmInfo> getAlarmInfos(long startTime, long endTime) {
            return inWindow(alarmInfos, info -> info.time, startTime, endTime);
        }

        @Override
        public void addWakeLockInfo(OplusWakeLockInfo info) {
            if (!enabled || info == null) {
                return;
            }
            synchronized (wakeLockInfos) {
                wakeLockInfos.add(info);
            }
        }

        @Override
        public void removeWakeLockInfo(OplusWakeLockInfo info) {
            if (info == null) {
                return;
            }
            synchronized (wakeLockInfos) {
                // Entries match on tag and package, with null equal to null. Only the first match
                // the iterator yields is removed, so duplicate locks need one removal each.
                for (Iterator<OplusWakeLockInfo> it = wakeLockInfos.iterator(); it.hasNext(); ) {
                    OplusWakeLockInfo held = it.next();
                    if (Objects.equals(held.tag, info.tag) && Objects.equals(held.packageName, info.packageName)) {
                        it.remove();
                        return;
                    }
                }
            }
        }

        @Override
        public List<OplusWakeLockInfo> getWakeLockInfos(long startTime, long endTime) {
            return inWindow(wakeLockInfos, info -> info.time, startTime, endTime);
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            // Callers without DUMP get only a denial line with their pid and uid.
            if (getContext().checkCallingOrSelfPermission("android.permission.DUMP") != PackageManager.PERMISSION_GRANTED) {
                pw.println("Permission Denial: can't dump power monitor from pid=" + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid());
                return;
            }
            pw.println("Power monitor " + VERSION + ": " + getConfig());
            synchronized (alarmInfos) {
                // The record count is read under the queue lock, while the wake-up total comes
                // from AlarmMonitor outside it.
                pw.println("alarm records: " + alarmInfos.size() + ", wakeups: " + alarmMonitor.getWakeupCount());
            }
            for (AlarmMonitor.WakeupRecord wakeup : alarmMonitor.getSortedRecords()) {
                pw.println("  " + wakeup.pkgName + ": " + wakeup.count + " category:" + appCategoryList.getCategoryType(wakeup.pkgName));
            }
            synchronized (wakeLockInfos) {
                pw.println("wake lock records: " + wakeLockInfos.size());
            }
            pw.println("connected average current: " + trafficMonitor.getConnectedAveCurrent() + "mA over " + trafficMonitor.getConnectedDuration() + "ms");
            pw.println("disconnected average current: " + trafficMonitor.getDisconnectedAveCurrent() + "mA over " + trafficMonitor.getDisconnectedDuration() + "ms");
            for (NetworkTrafficMonitor.AppTrafficStats stats : trafficMonitor.getAppRecords()) {
                pw.println("  " + stats);
            }
            pw.println("network diagnose: " + lastDiagnoseType);
            // Skipped when the HIDL service is not available.
            if (PowerMonitorHidlHelper.isServiceAvailable()) {
                pw.println("rpmh stats: " + PowerMonitorHidlHelper.getProcInfo(RPMH_STATS));
            }
            appCategoryList.dump(pw);
        }
    }

    /** The records whose time lies in [startTime, endTime]. */
    private static <T> List<T> inWindow(BoundedQueue<T> records, ToLongFunction<T> time, long startTime, long endTime) {
        // Both bounds are inclusive: with 100 and 200, records at times 100 and 200 are returned,
        // and a start after the end returns an empty list. The list is filled under the queue
        // lock, so callers can iterate it without holding that lock.
        List<T> result = new ArrayList<>();
        synchronized (records) {
            for (T record : records) {
                long t = time.applyAsLong(record);
                if (t >= startTime && t <= endTime) {
                    result.add(record);
                }
            }
        }
        return result;
    }
}
