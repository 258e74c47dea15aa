/*
 * Decides whether long screenshots can run by checking three dependencies in a fixed order: the
 * longshot support check, then the screenshot app package, then the app platform package. Each
 * package check goes through PackageStateChecker, which turns a PackageManager lookup into a
 * status code. A package counts as available only when that code is 200, meaning installed and
 * enabled. Failures are logged through the debug flag and tag that all methods share.
 */
package com.coloros.exsystemservice.screenshot;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.oplus.screenshot.OplusLongshotDump;
import com.oplus.screenshot.OplusLongshotUtils;
import com.oplus.util.OplusLog;

final class ScreenshotDependencyUtil {
    private static final boolean DEBUG = OplusLongshotDump.DBG;
    private static final String TAG = "[Longshot][LongshotDump][ScreenshotDependencyUtil]";

    /**
     * Stops at the first missing dependency and logs which one failed, so later checks never run.
     * For example, a disabled screenshot app returns false without querying the platform package.
     */
    public static boolean isMatchedAllDependencies(Context context) {
        if (!OplusLongshotUtils.isInstalled(context)) {
            OplusLog.e(DEBUG, TAG, "isMatchedAllDependencies: LongshotUtils.isInstalled=false");
            return false;
        } else if (!isScreenshotAppAvailable(context)) {
            OplusLog.e(DEBUG, TAG, "isMatchedAllDependencies: isScreenshotAppAvailable=false");
            return false;
        } else if (isAppPlatformAvailable(context)) {
            return true;
        } else {
            OplusLog.e(DEBUG, TAG, "isMatchedAllDependencies: isAppPlatformAvailable=false");
            return false;
        }
    }

    static boolean isScreenshotAppAvailable(Context context) {
        boolean check = PackageStateChecker.isPackageAvailable(context, "com.coloros.screenshot");
        OplusLog.d(DEBUG, TAG, "isScreenshotAppAvailable: " + check);
        return check;
    }

    /**
     * A disabled old package gives 403, which does not trigger the fallback, so the result is
     * false even if the new package is enabled. Only a missing or unreadable old package leads to
     * the second lookup.
     */
    static boolean isAppPlatformAvailable(Context context) {
        int state = PackageStateChecker.getPackageState(context, "com.heytap.appplatform");
        // Fall back to the renamed platform package when the old one is missing or unreadable
        if (state == 500 || state == -1) {
            state = PackageStateChecker.getPackageState(context, "com.oplus.appplatform");
        }
        boolean check = false;
        if (state == 200) {
            check = true;
        }
        OplusLog.d(DEBUG, TAG, "isAppPlatformAvailable: " + check);
        return check;
    }

    private static final class PackageStateChecker {
        static boolean isPackageAvailable(Context context, String packageName) {
            return 200 == getPackageState(context, packageName);
        }

        /**
         * Returns 200 if enabled, 403 if disabled, 500 if not found and -1 on error.
         */
        static int getPackageState(Context context, String packageName) {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                OplusLog.e(DEBUG, TAG, "getPackageState: ERROR!! can not get PackageManager");
                return -1;
            }
            try {
                // MATCH_DISABLED_COMPONENTS lets disabled packages be found, so they report 403
                // instead of looking missing.
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
                if (applicationInfo == null) {
                    OplusLog.d(DEBUG, TAG, "getPackageState: not found " + packageName);
                    return 500;
                } else if (applicationInfo.enabled) {
                    OplusLog.d(DEBUG, TAG, "getPackageState: " + packageName + " is enabled");
                    return 200;
                } else {
                    OplusLog.d(DEBUG, TAG, "getPackageState: " + packageName + " is disabled");
                    return 403;
                }
            } catch (PackageManager.NameNotFoundException e) {
                OplusLog.d(DEBUG, TAG, "getPackageState: not found " + packageName);
                return 500;
            } catch (Throwable t) {
                OplusLog.e(DEBUG, TAG, "getPackageState: ERROR!! ", t);
                return -1;
            }
        }
    }
}
