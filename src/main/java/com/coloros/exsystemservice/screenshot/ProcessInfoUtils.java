/*
 * Builds a text description of the current Binder caller for log messages, and checks whether the
 * device reports low memory. The caller's pid and uid come from Binder; the pid is matched against
 * running app processes to find a process name, and the uid is mapped to its packages through
 * PackageManager, with the process name narrowing the list for root and system uids. getCallerInfo
 * and formatCallerInfo fetch both system services from a Context and hand them to buildCallerInfo,
 * so outside a Binder transaction they describe the current process itself.
 */
package com.coloros.exsystemservice.screenshot;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import com.oplus.util.OplusLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProcessInfoUtils {
    /**
     * joinString goes only between elements, so ["a","b","c"] with "," gives "a,b,c"; an empty
     * list gives "" and a null list gives null.
     */
    public static String joinStrings(String joinString, List<String> strList) {
        if (strList == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        int count = strList.size();
        for (int i = 0; i < count; ++i) {
            buffer.append(strList.get(i));
            if (i != (count - 1)) {
                buffer.append(joinString);
            }
        }
        return buffer.toString();
    }

    public static List<String> getPackageListForUid(PackageManager pkgManager, int uid) {
        if (pkgManager != null) {
            String[] uidPackages = pkgManager.getPackagesForUid(uid);
            // A null array from PackageManager becomes a null result rather than an empty list.
            if (uidPackages != null) {
                // The copy is resizable because getCallerPackageName removes entries through its
                // iterator.
                List<String> packages = new ArrayList<String>();
                for (String pkg : uidPackages) {
                    packages.add(pkg);
                }
                return packages;
            }
        }
        return null;
    }

    public static String getCallerPackageName(PackageManager pkgManager, int uid, String processName) {
        if (pkgManager != null) {
            List<String> pkgList = getPackageListForUid(pkgManager, uid);
            if (pkgList != null) {
                // A single package is returned as is, even for root or system uids, skipping the
                // filter below.
                if (pkgList.size() == 1) {
                    return pkgList.get(0);
                }
                // Root and system uids are shared by many packages: narrow the list down by process name
                if ((uid == Process.ROOT_UID) || (uid == Process.SYSTEM_UID)) {
                    if (processName != null) {
                        Iterator<String> it = pkgList.iterator();
                        String pkg;
                        while (it.hasNext()) {
                            pkg = it.next();
                            // Only packages whose name contains the process name survive; if none
                            // match, the list is empty and the joined result is "".
                            if (!pkg.contains(processName)) {
                                it.remove();
                            }
                        }
                    } else {
                        // Without a process name the list is replaced by the uid's shared name;
                        // this fixed-size list is only read afterwards.
                        pkgList = Arrays.asList(new String[] {
                                    pkgManager.getNameForUid(uid)
                                });
                    }
                }
                // Other uids keep all their packages, e.g. "com.a,com.b".
                return joinStrings(",", pkgList);
            }
        }
        return null;
    }

    public static String getProcessNameByPid(ActivityManager am, int callerPid) {
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // The first process with a matching pid wins; a pid absent from the list
                    // yields null.
                    if (process.pid == callerPid) {
                        return process.processName;
                    }
                }
            }
        }
        return null;
    }

    public static String buildCallerInfo(ActivityManager am, PackageManager pm) {
        int pid = Binder.getCallingPid();
        int uid = Binder.getCallingUid();
        String processName = getProcessNameByPid(am, pid);
        StringBuilder sb = new StringBuilder();
        // Produces text such as "[PID=1234:com.x][UID=1000:android]"; a null process or package
        // name appears as "null".
        sb.append("[PID=").append(pid).append(":").append(processName).append("]");
        sb.append("[UID=").append(uid).append(":").append(
                getCallerPackageName(pm, uid, processName)).append("]");
        return sb.toString();
    }

    public static String getCallerInfo(Context context) {
        ActivityManager am = getActivityManager(context);
        PackageManager pm = getPackageManager(context);
        return buildCallerInfo(am, pm);
    }

    public static String formatCallerInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        // A null context yields "" instead of throwing, so the result can be appended to any
        // message unconditionally.
        if (context != null) {
            sb.append(" : ").append(getCallerInfo(context));
        }
        return sb.toString();
    }

    public static boolean isLowMemory(Context context, boolean logDebug, String logTag) {
        // Failures to reach the memory state are reported as not low memory.
        if (context == null) {
            OplusLog.e(logDebug, logTag, "isLowMemory ERROR: no context");
            return false;
        }
        ActivityManager activityManager = getActivityManager(context);
        if (activityManager == null) {
            OplusLog.e(logDebug, logTag, "isLowMemory ERROR: fail to get ActivityManager");
            return false;
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        boolean lowMemory = memInfo.lowMemory;
        OplusLog.e(logDebug, logTag, "isLowMemory : " + lowMemory);
        return lowMemory;
    }

    private static ActivityManager getActivityManager(Context context) {
        return (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static PackageManager getPackageManager(Context context) {
        return context.getPackageManager();
    }
}
