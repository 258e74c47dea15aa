/*
 * Exposes a binder service that kills app processes or force-stops packages on request, and
 * reports per-process scheduler wait counts, memory and CPU time. onStart publishes an inner
 * Binder whose onTransact forwards each call to handleTransaction. handleTransaction checks the
 * interface token, reads arguments in a fixed order, calls the matching public method, and writes
 * a no-exception header followed by the result. The three killing transactions first require the
 * caller to hold a named permission or run as the system uid. A package is then force-stopped
 * through ActivityManager, or a single pid is killed after confirming it names a process and
 * recording its reason's level and type. CPU queries share one lazily created ProcessCpuTracker.
 */
package com.coloros.exsystemservice.killer;

import android.app.ActivityManager;
import android.app.OplusActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.EventLog;
import android.util.Log;

import com.android.internal.os.ProcessCpuTracker;
import com.coloros.exsystemservice.ColorSystemService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

public class KillerManagerService extends ColorSystemService {

    private static final String TAG = "OppoKillerManagerService";

    /**
     * Interface token every transaction must carry; enforceInterface rejects a parcel written with
     * any other descriptor.
     */
    private static final String DESCRIPTOR = "okillerservice";

    /**
     * Field labels looked up in /proc/<pid>/status by getPidMemory; the values found for all four
     * are summed.
     */
    private static final String MEM_RSS = "RssAnon:";
    private static final String PSS_PTE = "VmPTE:";
    private static final String PSS_PMD = "VmPMD:";
    private static final String PSS_SWAP = "VmSwap:";

    public KillerManagerService(Context context) {
        super(context);
        mContext = context;
    }

    private Context mContext;
    /**
     * Created on the first CPU query by initCpuTracker and then reused by both getCpuTime and
     * getCpuTimes.
     */
    private ProcessCpuTracker cpuTracker = null;

    /**
     * Binder endpoint published in onStart. It is its own IInterface, so asBinder returns itself.
     */
    private class Stub extends Binder implements IKillerService {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
            // Codes that handleTransaction knows are answered there. Any other code falls to
            // Binder's default handling, which covers standard transactions such as interface
            // queries.
            boolean res = KillerManagerService.this.handleTransaction(code, data, reply, flags);
            if(res){
                return res;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
    @Override
    public void onStart(){
        // Clients look the service up under this name and must write DESCRIPTOR as the interface
        // token.
        publishBinderService("athenaservice", new Stub());
    }
    private static final int TRANSACTION_killAppLegacy = 101;
    private static final int TRANSACTION_killAppNoOp = 102;
    private static final int TRANSACTION_killApp = 103;
    private static final int TRANSACTION_getWaitCount = 106;
    private static final int TRANSACTION_getReleaseMemory = 201;
    private static final int TRANSACTION_killApps = 202;
    private static final int TRANSACTION_getCpuTimes = 203;
    private static final int TRANSACTION_getCpuTime = 204;
    /**
     * Dispatches the binder calls of the killer service; returns false for unknown codes.
     */
    public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags){
        // Each case reads arguments in the exact order the client wrote them; reordering the reads
        // would assign values to the wrong parameters.
        switch(code){
            case TRANSACTION_getWaitCount:
                data.enforceInterface(DESCRIPTOR);
                int waitPid= data.readInt();
                long waitCount = getWaitCount(waitPid);
                reply.writeNoException();
                reply.writeLong(waitCount);
                return true;
            case TRANSACTION_killApp:
                data.enforceInterface(DESCRIPTOR);
                // Checked after the token but before any argument is read, so a refused caller's
                // SecurityException propagates out and nothing is killed.
                enforceKillCaller();
                // Java evaluates arguments left to right, so the six reads map to uid, pid,
                // packageName, flags, level and reasonCode in that order.
                int res = killApp(data.readInt(), data.readInt(), data.readString(), data.readInt(),
                            data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(res);
                return true;
            case TRANSACTION_killApps:
                data.enforceInterface(DESCRIPTOR);
                enforceKillCaller();
                List<Bundle> killInfo = new ArrayList<Bundle>();
                // Each Bundle describes one target, using the keys that killApps reads.
                data.readTypedList(killInfo, Bundle.CREATOR);
                int killRes = killApps(killInfo);
                reply.writeNoException();
                reply.writeInt(killRes);
                return true;
            case TRANSACTION_getReleaseMemory:
                data.enforceInterface(DESCRIPTOR);
                List<Integer> pids = data.readArrayList(getClass().getClassLoader());
                Map<Integer, Long> rms = getReleaseMemory(pids);
                reply.writeNoException();
                // The reply map carries pid to summed status fields, with one entry per distinct
                // requested pid.
                reply.writeMap(rms);
                return true;
            case TRANSACTION_getCpuTimes:
                data.enforceInterface(DESCRIPTOR);
                List<Integer> cpuPids = data.readArrayList(getClass().getClassLoader());
                Map<Integer, Long> cpuTimes = getCpuTimes(cpuPids);
                reply.writeNoException();
                reply.writeMap(cpuTimes);
                return true;
            case TRANSACTION_getCpuTime:
                data.enforceInterface(DESCRIPTOR);
                int cpuPid= data.readInt();
                long cpuTime = getCpuTime(cpuPid);
                reply.writeNoException();
                reply.writeLong(cpuTime);
                return true;
            case TRANSACTION_killAppNoOp:
                data.enforceInterface(DESCRIPTOR);
                // Reads the same five values as the legacy call; killAppNoOp ignores them and
                // returns 0.
                int noOpRes = killAppNoOp(data.readInt(), data.readInt(), data.readString(), data.readInt(),
                        data.readInt());
                reply.writeNoException();
                reply.writeInt(noOpRes);
                return true;
            case TRANSACTION_killAppLegacy:
                data.enforceInterface(DESCRIPTOR);
                enforceKillCaller();
                int legacyRes = killAppLegacy(data.readInt(), data.readInt(), data.readString(), data.readInt(),
                        data.readInt());
                reply.writeNoException();
                reply.writeInt(legacyRes);
                return true;
        }
        // Unhandled codes return false so that Stub passes them to Binder's default handling.
        return false;
    }
    /**
     * Passes when the caller holds the permission or has the system uid. checkCallingPermission
     * reports denied when no incoming binder call is being handled.
     */
    private void enforceKillCaller() {
        int uid = Binder.getCallingUid();
        if (mContext.checkCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE") != PackageManager.PERMISSION_GRANTED && uid != Process.SYSTEM_UID) {
            throw new SecurityException("no permission to kill, uid=" + uid);
        }
    }
    /**
     * Returns the number after the first line of /proc/<pid>/sched whose name starts with
     * se.statistics.wait_count, or 0 when the file is missing or empty or has no such line. For
     * the line "se.statistics.wait_count : 42", splitting on ':' gives " 42", which is trimmed and
     * parsed to 42. A non-numeric value makes Long.parseLong throw.
     */
    public long getWaitCount(int pid){
        long waitCount = 0;
        String procState = readFile("/proc/" + pid + "/sched");
        if (!TextUtils.isEmpty(procState)) {
            String[] records = procState.split("\n");
            for (String record : records) {
                String[] fields = record.split(":");
                if (fields.length > 1) {
                    if(fields[0].startsWith("se.statistics.wait_count")) {
                        waitCount = Long.parseLong(fields[1].trim());
                        break;
                    }
                }
            }
        }
        return waitCount;
    }
    /**
     * Returns the file's lines, each ending in a newline. It returns null for an empty path or a
     * missing file, and whatever was read before an IOException if reading fails midway.
     */
    private String readFile(String fn) {
        if (TextUtils.isEmpty(fn)) {
            return null;
        }

        File f = new File(fn);
        StringBuilder sb = new StringBuilder();
        if (f.exists()) {
            FileInputStream fis = null;
            InputStreamReader in = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(f);
                in = new InputStreamReader(fis);
                br = new BufferedReader(in);
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                Log.e(TAG, "read " + fn + " failed " + e.getLocalizedMessage());
            } finally {
                // Each non-null stream is closed and close errors are ignored, so cleanup cannot
                // replace the result.
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ignore) {
                }
            }
            return sb.toString();
        }

        return null;
    }

    /**
     * flags 2 force-stops the whole package for the user derived from uid, flags 1 kills only pid,
     * and other values do nothing. level is not read, reasonCode -1 goes only to the log, and the
     * result is always 0.
     */
    @Deprecated
    public int killAppLegacy(int uid, int pid, String packageName, int flags, int level) {
        if(flags == 2){
            forceStopPackage(packageName, UserHandle.getUserId(uid), -1, "");
        } else if(flags == 1){
            killPidLegacy(pid, packageName);
        }
        return 0;
    }
    /**
     * Same flag meaning as killAppLegacy, but the pid path also records the level and type for
     * reasonCode before killing. The result is 0 whatever happens.
     */
    public int killApp(int uid, int pid, String packageName, int flags, int level, int reasonCode) {
        int userId = UserHandle.getUserId(uid);
        if(flags == 2){
            forceStopPackage(packageName, userId, reasonCode, "");
        } else if(flags == 1){
            killPidWithReason(userId, pid, uid, packageName, reasonCode, "");
        }
        return 0;
    }
    /**
     * Handles each Bundle on its own. Key "level" carries the same 2/1 flag as killApp's flags,
     * and userId is read directly instead of derived from uid. Missing int keys read as 0, so an
     * entry without "level" is skipped.
     */
    public int killApps(List<Bundle> killInfoLists) {
        if(killInfoLists != null && !killInfoLists.isEmpty()) {
            for (int i = 0; i < killInfoLists.size(); ++ i) {
                Bundle app = killInfoLists.get(i);
                int uid = app.getInt("uid");
                int pid = app.getInt("pid");
                int userId = app.getInt("userId");
                String packageName = app.getString("packageName");
                String procName = app.getString("procName");
                int flag = app.getInt("level");
                int reasonCode = app.getInt("reason");
                String note = app.getString("note");
                if (flag == 2) {
                    forceStopPackage(packageName, userId, reasonCode, note);
                } else if (flag == 1) {
                    // The process name, not the package name, is passed here for logging.
                    killPidWithReason(userId, pid, uid, procName, reasonCode, note);
                }
            }
        }
        return 0;
    }
    /**
     * mem starts zeroed and readProcLines fills in the value of each listed field it finds. The
     * sum therefore counts only the fields present in the status file.
     */
    private static long readMemoryUsage(String[] procPath, int pid) {
        long[] mem = new long[procPath.length];
        android.os.Process.readProcLines("/proc/" + pid + "/status", procPath, mem);
        long totalMem = 0;
        for (long a : mem)
            totalMem += a;
        return totalMem;
    }

    public static long getPidMemory(int pid) {
        return readMemoryUsage(new String[] { MEM_RSS, PSS_PTE, PSS_PMD, PSS_SWAP }, pid);
    }

    /**
     * Returns an empty map for null; otherwise there is one entry per pid, and a pid listed twice
     * yields a single entry. Each element is unboxed to int, so the list must hold Integers.
     */
    public static Map<Integer, Long> getReleaseMemory(List pids) {
        Map<Integer,Long> rm = new ArrayMap<>();
        if (pids == null) {
            return rm;
        }

        for (Iterator<Integer> it = pids.iterator(); it.hasNext();) {
            int pid = it.next();
            rm.put(pid, getPidMemory(pid));
        }

        Iterator<Entry<Integer, Long>> rms = rm.entrySet().iterator();
        while(rms.hasNext()){
            Entry<Integer, Long> entry = rms.next();
            Integer pid = entry.getKey();
            Long memBytes = entry.getValue();
        }
        // Logs the requested pids joined by commas; for example, [12, 34] becomes "12,34".
        Log.d(TAG, "getReleaseMemory of " + ((List<Integer>) pids).stream()
                .map(KillerManagerService::pidToString).collect(Collectors.joining(",")));
        return rm;
    }
    private static String pidToString(Integer pid) {
        return String.valueOf(pid);
    }

    /**
     * Stops all of the package's processes for that user; reasonCode and note reach only the log.
     */
    private void forceStopPackage(String pkgName, int userId, int reasonCode, String note) {
        ActivityManager activityManager = (ActivityManager)this.mContext.
                getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.forceStopPackageAsUser(pkgName, userId);
        Log.e(TAG, "force stop [" + userId + ", " + pkgName + ", reason: " + reasonCode + note + "]");
    }
    @Deprecated
    private void killPidLegacy(int pid, String procName) {
        // Non-positive pids are ignored, because kill signals sent to 0 or a negative pid address
        // groups of processes.
        if (pid <= 0) {
            return;
        }

        // Kills only when pid is its own thread-group leader, meaning it names a process and not a
        // thread of another process. Otherwise it logs and skips.
        if (android.os.Process.getThreadGroupLeader(pid) != pid) {
            Log.d(TAG, pid + " is reused by others, skip kill [" + pid + "]" + procName);
            return;
        }

        Log.e(TAG, "o-kill [" + pid + "] " + procName);

        EventLog.writeEvent(30023, 0, pid, procName, 1000, "o-kill");
        android.os.Process.killProcess(pid);
    }

    private void killPidWithReason(int userId, int pid, int uid, String procName, int reasonCode, String note) {
        if (pid <= 0) {
            return;
        }

        if (android.os.Process.getThreadGroupLeader(pid) != pid) {
            Log.d(TAG, pid + " is reused by others, skip kill [" + pid + "]" + procName);
            return;
        }
        Log.e(TAG, "o-kill [" + userId + ", " + pid + ", " + procName + ", reason: " + reasonCode + note + "]");
        // Unknown codes get {13, 0}; for example, reasonCode 4 records level 3 and type 6.
        int[] levelAndType = KillReason.findLevelAndType(reasonCode);
        OplusActivityManager oam = new OplusActivityManager();
        // Recording the reason is best effort: any exception is logged and the kill still
        // proceeds.
        try {
            oam.notifyAppKillReason(pid, uid, levelAndType[0], levelAndType[1], "o-kill:" + reasonCode);
        } catch (Exception ex) {
            Log.e(TAG, "failure to record cause of death: " + ex.getLocalizedMessage());
        }
        EventLog.writeEvent(30023, userId, pid, procName, 1000, "o-kill: " + reasonCode + note);
        android.os.Process.killProcess(pid);
    }
    private void initCpuTracker() {
        if (cpuTracker == null) {
            cpuTracker = new ProcessCpuTracker(false);
        }
    }
    /**
     * Returns 0 if the tracker throws for pid, so 0 can mean either no CPU time or a failed
     * lookup.
     */
    public long getCpuTime(int pid) {
        try {
            initCpuTracker();
            return cpuTracker.getCpuTimeForPid(pid);
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Skips elements that are not Integers. An exception stops the loop, and the entries gathered
     * so far are still returned.
     */
    public Map<Integer, Long> getCpuTimes(List pids) {
        Map<Integer, Long> results = new HashMap<Integer, Long>();
        if (pids != null && !pids.isEmpty()) {
            try {
                initCpuTracker();
                for (Object pid : pids) {
                    if (pid instanceof Integer) {
                        int p = ((Integer)pid).intValue();
                        results.put(p, cpuTracker.getCpuTimeForPid(p));
                    }
                }
            } catch (Exception e) {
            }
        }
        return results;
    }

    /**
     * Accepts the legacy kill arguments but ignores them and always returns 0.
     */
    public int killAppNoOp(int uid, int pid, String packageName, int flags, int level) {
        return 0;
    }
}
