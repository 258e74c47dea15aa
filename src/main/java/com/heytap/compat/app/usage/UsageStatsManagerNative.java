/*
 * Queries usage statistics for a time range, but only on R and later. Any failure, including the
 * version check's checked exception, leaves through sneakyThrow unchecked.
 */
package com.heytap.compat.app.usage;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.heytap.compat.annotation.Permission;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.tingle.ipc.Slave;

import java.util.List;

public class UsageStatsManagerNative {
    private UsageStatsManagerNative() {
    }

    @Permission(authStr = "queryUsageStats", type = "tingle")
    public static List<UsageStats> queryUsageStats(Context context, int intervalType, long beginTime, long endTime) {
        try {
            if (!VersionUtils.isR()) {
                throw new UnSupportedApiVersionException("not supported before R");
            }

            // A cast failure would also be caught below.
            return ((UsageStatsManager) Slave.getSystemService(context, Context.USAGE_STATS_SERVICE)).queryUsageStats(intervalType, beginTime, endTime);
        } catch (Throwable throwable) {
            // The catch covers everything, so the checked UnSupportedApiVersionException escapes
            // although the method declares none.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // At the call site T is inferred as an unchecked type, so the compiler demands no
        // declaration; the return type lets callers write throw.
        throw (T) throwable;
    }
}
