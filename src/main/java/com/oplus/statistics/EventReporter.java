package com.oplus.statistics;

import android.content.Context;

import com.oplus.statistics.util.TrackLogger;

import java.util.Map;

import oplus.util.OplusStatistics;

/**
 * Hands the recorders' events to the maker's telemetry client once {@link #init} has given it a
 * context. Events go on the statistics thread, in the order they are reported.
 */
public class EventReporter {
    private static final String TAG = "EventReporter";
    private static volatile Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static void report(String logTag, String eventId, Map<String, String> map) {
        StatisticsExecutor.getInstance().execute(() -> {
            Context context = sContext;
            if (context == null) {
                TrackLogger.logWarn(TAG, () -> "not initialised, dropped " + eventId);
                return;
            }
            OplusStatistics.onCommon(context, logTag, eventId, map, false);
        });
    }
}
