/*
 * Runs the system service published as "usage". The binder stub forwards each working call to a
 * private method of the outer class, which first asks UsageUtils.isCallerSystemApp and then
 * delegates to a recorder owned by ReserveDataManager. File operations go to the public file
 * store, and connect ids go to the usage data recorder. App-usage writes advance a per-day
 * counter; finished days are saved to the apuc cache list, which getHistory reads back. After the
 * boot-completed phase, a StorageDeviceInfo is created and a delayed main-looper message asks it
 * to load. All other interface methods return fixed defaults.
 */
package com.coloros.exsystemservice.usage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.OplusUsageService;
import android.os.SystemProperties;
import android.text.format.Time;
import android.util.Slog;

import com.coloros.exsystemservice.ColorSystemService;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UsageService extends ColorSystemService {
    /**
     * Read once when the class loads. verbose also turns on with the assert panic property, and it
     * gates both logDebug and logInfo.
     */
    private static final boolean usageDebug = SystemProperties.getBoolean("persist.sys.usage.debug", false);
    private static final boolean verbose = (usageDebug || SystemProperties.getBoolean("persist.sys.assert.panic", false));
    /**
     * Published under "usage" in onStart. Its working methods forward unchanged, so permission
     * checks and results come from the outer methods.
     */
    private IBinder binder = new OplusUsageService.OplusUsageServiceStub() {
        @Override
        public List<String> getHistory(int type, int count) {
            return UsageService.this.getHistoryRecords(type, count);
        }

        @Override
        public boolean writeAppUsageRecord(String content, String dateTime) {
            return UsageService.this.writeAppUsageRecord(content, dateTime);
        }

        @Override
        public boolean recordMcsConnectId(String connectId) {
            return UsageService.this.recordMcsConnectId(connectId);
        }

        @Override
        public String getMcsConnectId() {
            return UsageService.this.getMcsConnectId();
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
            // Denies the dump before any option runs when the caller lacks DUMP, reporting the
            // calling pid and uid.
            if (UsageService.this.context.checkCallingOrSelfPermission("android.permission.DUMP") != PackageManager.PERMISSION_GRANTED) {
                writer.println("Permission Denial: can't dump service from from pid=" + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid());
                return;
            }
            UsageService.logDebug("dump");
            UsageService.this.dumpInternal(fd, writer, args);
        }

        @Override
        public int getFileSize(String filePath) {
            return UsageService.this.getFileSize(filePath);
        }

        @Override
        public byte[] readOplusFile(String path, int offset, int length) {
            return UsageService.this.readOplusFile(path, offset, length);
        }

        @Override
        public int saveOplusFile(int uid, String path, int offset, boolean append, int length, byte[] content) {
            return UsageService.this.saveOplusFile(uid, path, offset, append, length, content);
        }

        @Override
        public int importFile(String source, String dest, boolean deleteSource) {
            return UsageService.this.importFile(source, dest, deleteSource);
        }

        @Override
        public boolean exportFile(String source, String dest, boolean deleteSource) {
            return UsageService.this.exportFile(source, dest, deleteSource);
        }

        @Override
        public boolean deleteFile(String path) {
            return UsageService.this.deleteFile(path);
        }

        @Override
        public boolean copyFiles(String source, String dest, boolean deleteSource) {
            return UsageService.this.copyFiles(source, dest, deleteSource);
        }

        @Override
        public boolean restoreFiles(String source, String dest, boolean deleteSource) {
            return UsageService.this.restoreFiles(source, dest, deleteSource);
        }

        // This method and every later one answer with a fixed value (-1, null, false or 0) or do
        // nothing, without consulting the caller or any recorder.
        @Override
        public int getUidByPackage(String target) {
            return -1;
        }

        @Override
        public int saveBlob(String path, byte[] content, int start) {
            return -1;
        }

        @Override
        public List<String> getTrackedPackages() {
            return null;
        }

        @Override
        public List<String> getRecordsInRange(int period, int count) {
            return null;
        }

        @Override
        public void recordEvent(int start, String path) {
        }

        @Override
        public boolean isUidTracked(int code) {
            return false;
        }

        @Override
        public boolean isAllowedFor(String target, String type, String item) {
            return false;
        }

        @Override
        public byte[] getSnapshot(String path, int start, int count) {
            return null;
        }

        @Override
        public List<String> getActivePackages() {
            return null;
        }

        @Override
        public boolean isUidActive(int code) {
            return false;
        }

        @Override
        public boolean hasPolicy(String target, String type) {
            return false;
        }

        @Override
        public boolean hasPermission(String target, String item, String range) {
            return false;
        }

        @Override
        public List<String> getRecentPackages() {
            return null;
        }

        @Override
        public List<String> getTopApps(int period, int count) {
            return null;
        }

        @Override
        public boolean isUidRestricted(int code) {
            return false;
        }

        @Override
        public List<String> getInstalledPackages() {
            return null;
        }

        @Override
        public List<String> getStatsRange(int period, int count) {
            return null;
        }

        @Override
        public boolean isUidWhitelisted(int code) {
            return false;
        }

        @Override
        public int getVersion() {
            return 0;
        }

        @Override
        public List<String> getEventsRange(int period, int count) {
            return null;
        }

        @Override
        public boolean isUidMonitored(int code) {
            return false;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public List<String> getUsageRange(int period, int count) {
            return null;
        }

        @Override
        public boolean isUidInForeground(int code) {
            return false;
        }

        @Override
        public int getState() {
            return 0;
        }

        @Override
        public boolean isUidSuspended(int code) {
            return false;
        }

        @Override
        public int getMode() {
            return 0;
        }

        @Override
        public String getPackageForUid(int code) {
            return null;
        }

        @Override
        public int getLimit() {
            return 0;
        }

        @Override
        public boolean isUidLimited(int code) {
            return false;
        }

        @Override
        public int getStatus() {
            return 0;
        }

        @Override
        public void reset() {
        }

        @Override
        public int getFlags() {
            return -1;
        }

        @Override
        public int getTimeout() {
            return -1;
        }

        @Override
        public int getPriority() {
            return -1;
        }

        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public int getRetention() {
            return -1;
        }

        @Override
        public int getSampleRate() {
            return -1;
        }

        @Override
        public int getCapacity() {
            return -1;
        }
    };
    /**
     * Built in the constructor, so all recorder file paths are fixed before the binder is
     * published.
     */
    private ReserveDataManager recorders = null;
    private Context context = null;
    /**
     * Runs on the main looper. Only message code 5 is handled, and it reports false when
     * storageInfo has not been created yet.
     */
    @SuppressLint({"HandlerLeak"})
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            boolean res;
            // res is only logged; a failed load is not retried.
            if (msg.what == 5) {
                UsageService.logDebug("msg to loadStorageDeviceInfo()..");
                if (UsageService.this.storageInfo != null) {
                    res = UsageService.this.storageInfo.loadStorageDeviceInfo();
                } else {
                    res = false;
                }
                UsageService.logDebug("loadStorageDeviceInfo res:" + res);
            }
        }
    };
    /**
     * Set at the end of the constructor and only logged.
     */
    private boolean initialized = false;
    private UsageUtils permissionChecker;
    /**
     * Null until the boot-completed phase; the handler and dumpInternal both check for that.
     */
    private StorageDeviceInfo storageInfo = null;
    /**
     * Reused by getCurrentDateTime, whose only caller is the synchronized writeAppUsageRecord, so
     * calls do not interleave on it.
     */
    private Time time = new Time();

    /**
     * Only builds state. The binder is published later in onStart and the storage info after boot,
     * so the service can answer calls before storageInfo exists.
     */
    public UsageService(Context ctx) {
        super(ctx);
        logDebug("OplusUsageService:create..");
        this.context = ctx;
        this.recorders = new ReserveDataManager(this.context);
        this.permissionChecker = new UsageUtils(this.context);
        this.initialized = true;
        logDebug("OplusUsageService:initRes = " + this.initialized);
    }

    @Override
    public void onStart() {
        logDebug("onStart begin");
        publishBinderService("usage", this.binder);
        logDebug("onStart end.");
    }

    @Override
    public void onBootPhase(int phase) {
        super.onBootPhase(phase);
        logDebug("onBootPhase:" + phase);
        if (PHASE_BOOT_COMPLETED == phase) {
            onSystemReady();
        }
    }

    /**
     * Called on the boot-completed phase. Creating storageInfo here is what lets the delayed
     * message and the dump options reach it.
     */
    private void onSystemReady() {
        logInfo("inform OPLUS Usage Service onSystemReady");
        this.storageInfo = new StorageDeviceInfo(this.context);
        // 40000 ms, so the load runs about 40 seconds after boot completes, on the main thread.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(5), 40000);
        logInfo("inform OPLUS Usage Service systemReady end.");
    }

    /**
     * Gives "YYYY-MM-DD HH:MM:SS" in local time. The part before the space serves as the day key
     * in writeAppUsageRecord.
     */
    private String getCurrentDateTime() {
        this.time.setToNow();
        return this.time.format("%Y-%m-%d %H:%M:%S");
    }

    /**
     * The file-store methods below share one pattern. A caller failing isCallerSystemApp gets -1,
     * null or false and nothing is touched; otherwise the store's result is returned unchanged.
     */
    private int saveOplusFile(int uid, String path, int offset, boolean append, int length, byte[] content) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("saveOplusFileImpl failed for permission!");
            return -1;
        }
        return this.recorders.getFileStore().writeData(uid, path, offset, append, length, content);
    }

    private byte[] readOplusFile(String path, int offset, int length) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("readOplusFileImpl failed for permission!");
            return null;
        }
        return this.recorders.getFileStore().readData(path, offset, length);
    }

    private int getFileSize(String path) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("getFileSizeImpl failed for permission!");
            return -1;
        }
        return this.recorders.getFileStore().queryFileSize(path);
    }

    /**
     * Returns the int result of copyToStore, or -1 when the caller fails the check; exportFile and
     * the later file methods return false instead.
     */
    public int importFile(String sourcePath, String targetPath, boolean deleteSource) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("saveRecord failed for permission!");
            return -1;
        }
        return this.recorders.getFileStore().copyToStore(sourcePath, targetPath, deleteSource);
    }

    public boolean exportFile(String sourcePath, String targetPath, boolean deleteSource) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("appendRecord failed for permission!");
            return false;
        }
        return this.recorders.getFileStore().copyFromStore(sourcePath, targetPath, deleteSource);
    }

    public boolean deleteFile(String path) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("deleteFile failed for permission!");
            return false;
        }
        return this.recorders.getFileStore().removeFile(path);
    }

    public boolean copyFiles(String sourceDir, String targetDir, boolean deleteSource) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("copyFiles failed for permission!");
            return false;
        }
        return this.recorders.getFileStore().copyDir(sourceDir, targetDir, deleteSource);
    }

    public boolean restoreFiles(String sourceDir, String targetDir, boolean deleteSource) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("restoreFiles failed for permission!");
            return false;
        }
        return this.recorders.getFileStore().restoreFiles(sourceDir, targetDir, deleteSource);
    }

    /**
     * Selector pairs: (0, 0) loads the current apuc list, (1, 1) loads its pre_ list, and any
     * other pair, such as (0, 1), returns null.
     */
    private List<String> getHistoryRecords(int bk, int count) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("getPhoneCallHistoryRecords failed for permission!");
            return null;
        }
        if (bk == 0 && count == 0) {
            return this.recorders.getApucRecords().loadContentList();
        } else if (1 == bk && 1 == count) {
            return this.recorders.getApucRecords().loadPreContentList();
        } else {
            return null;
        }
    }

    /**
     * Synchronized because it reads and updates the shared tempDate and tempCount. The content is
     * only checked for emptiness; what gets stored is the per-day count. Example: with tempDate D1
     * and tempCount 3, a call dated D1 makes the count 4. A later call dated D2 saves "D1 : 4" to
     * the apuc list, then sets tempDate to D2 and tempCount to 1.
     */
    private synchronized boolean writeAppUsageRecord(String contentStr, String dateTimeStr) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("writeAppUsageHistoryRecord failed for permission!");
            return false;
        }
        // An empty content string is rejected before the date is looked at, leaving the counter
        // unchanged.
        if (contentStr == null || contentStr.isEmpty()) {
            Slog.w("OplusUsageService", "appusage:contentStr is empty!");
            return false;
        }
        // A missing dateTime is replaced by the current time, so the record counts toward today.
        if (dateTimeStr == null || dateTimeStr.isEmpty()) {
            Slog.w("OplusUsageService", "appusage:contentStr use current time instead!");
            String dateTimeStr2 = getCurrentDateTime();
            if (dateTimeStr2 == null || dateTimeStr2.isEmpty()) {
                Slog.w("OplusUsageService", "appusage:contentStr failed:can't get dateTimeStr!");
                return false;
            }
            dateTimeStr = dateTimeStr2;
        }
        // The text before the first space is the day; a value with no space is used whole.
        String timeStr = dateTimeStr.split(" ")[0];
        if (timeStr != null) {
            // Count records per day; when the day changes, persist the previous day's count
            if (timeStr.equals(this.recorders.tempDate)) {
                // On the same day, only the in-memory count grows; nothing is written until the
                // day changes.
                this.recorders.tempCount++;
            } else {
                // tempCount is 0 only in the initial state, so the placeholder date is never
                // saved; the first call just starts the count.
                if (this.recorders.tempCount > 0) {
                    String tempContentStr = this.recorders.tempDate + " : " + this.recorders.tempCount;
                    logDebug("writeAppUsageHistoryRecord:tempContentStr = " + tempContentStr);
                    ArrayList<String> contentList = new ArrayList<>();
                    contentList.add(tempContentStr);
                    // The save result is ignored, so the day still rolls over even if writing
                    // fails.
                    this.recorders.getApucRecords().saveContentList(contentList);
                }
                this.recorders.updateDateStr(timeStr, 1);
            }
        } else {
            logDebug("writeAppUsageHistoryRecord dateTime is invalid!");
        }
        // true means the record was counted, whether or not a finished day was saved.
        return true;
    }

    /**
     * Also returns false when the id matches the one already stored, since saveMcsInfo skips
     * duplicates.
     */
    private boolean recordMcsConnectId(String connectID) {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("recordMcsConnectID failed for permission!");
            return false;
        } else if (connectID == null || connectID.isEmpty()) {
            Slog.w("OplusUsageService", "recordMcsConnectID:connectID empty!");
            return false;
        } else {
            return this.recorders.getUsageDataRecorder().saveMcsInfo(connectID);
        }
    }

    /**
     * Returns the last stored id, or null when none is stored or the caller fails the check.
     */
    private String getMcsConnectId() {
        if (!this.permissionChecker.isCallerSystemApp()) {
            logDebug("getMcsConnectID failed for permission!");
            return null;
        }
        return this.recorders.getUsageDataRecorder().loadMcsInfo();
    }

    /**
     * Only the first matching option acts, checked in this order. --emmcD just sets
     * storageInfo.loaded, --emmc runs the stub load and prints its result, and --openAllLog writes
     * the persisted debug property. The storage options do nothing before boot completes.
     */
    private void dumpInternal(FileDescriptor fd, PrintWriter pw, String[] args) {
        Set<String> options = new HashSet<>();
        for (String opt : args) {
            // Duplicate options collapse in the set, and the order of the arguments does not
            // matter.
            options.add(opt);
        }
        if (options.contains("--emmcD") && this.storageInfo != null) {
            pw.println("open emmcD");
            this.storageInfo.loaded = true;
        } else if (options.contains("--emmc") && this.storageInfo != null) {
            boolean res = this.storageInfo.loadStorageDeviceInfo();
            logDebug("loadStorageDeviceInfo:" + res);
            pw.println("loadStorageDeviceInfo:" + res);
        } else if (options.contains("--openAllLog")) {
            SystemProperties.set("persist.sys.usage.debug", "true");
            pw.println("usage log all open");
        }
    }

    /**
     * Debug and info output share one log tag and are dropped unless verbose is set.
     */
    private static void logDebug(String message) {
        if (verbose) {
            Slog.d("OplusUsageService", message);
        }
    }

    private static void logInfo(String message) {
        if (verbose) {
            Slog.i("OplusUsageService", message);
        }
    }
}
