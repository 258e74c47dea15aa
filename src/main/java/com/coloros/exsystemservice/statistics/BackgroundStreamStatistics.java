/*
 * Reports how long a background stream ran before it exited. The lazily created singleton spawns a
 * new thread per call, and that thread logs both times, computes the duration and sends one event
 * with the package, the static exit count and the duration.
 */
package com.coloros.exsystemservice.statistics;

import android.content.Context;
import android.util.Log;

import com.oppo.statistics.util.EventReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BackgroundStreamStatistics {
    public static long exitCount = 1;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BackgroundStreamStatistics instance;

    public static BackgroundStreamStatistics getInstance() {
        if (instance == null) {
            synchronized (BackgroundStreamStatistics.class) {
                if (instance == null) {
                    instance = new BackgroundStreamStatistics();
                }
            }
        }
        return instance;
    }

    public void uploadStreamDuration(final Context context, final String pkgName, final String eventName, final long startTime, final long endTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built inside each thread, since a SimpleDateFormat instance must not be shared
                // across threads.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
                Date startDate = new Date(startTime);
                Date endDate = new Date(endTime);
                Log.d("BackgroundStreamStatisticsUtils", "Time_Start: " + simpleDateFormat.format(startDate) + "\tTime_Exit: " + simpleDateFormat.format(endDate));
                // Whole seconds, truncated: 2500 ms gives 2, and an end before the start gives a
                // negative value. eventName only appears in the log; the reported event name is
                // fixed.
                long duration = (endTime - startTime) / 1000;
                Log.d("BackgroundStreamStatisticsUtils", eventName + " event upload:\tpkgName: " + pkgName + " duration: " + duration + "s count: " + BackgroundStreamStatistics.exitCount);
                HashMap<String, String> mapArg = new HashMap<>();
                mapArg.put("app_package", pkgName);
                mapArg.put("exit_count", String.valueOf(BackgroundStreamStatistics.exitCount));
                mapArg.put("duration", String.valueOf(duration));
                EventReporter.report(context, "20225", "20225004", "background_stream_exit", mapArg, true);
            }
        }).start();
    }
}
