/*
 * Singleton that logs each event with its map and forwards it to the statistics SDK's
 * EventReporter.report under a fixed app id and log tag. Callers take the shared instance from
 * getInstance() and pass a context, the event's key/value map and its id.
 */
package com.coloros.exsystemservice.statistics;

import android.content.Context;
import android.util.Log;

import com.oppo.statistics.util.EventReporter;

import java.util.Map;

/**
 * Uploads this app's statistics events through the bundled statistics SDK.
 */
public class StatisticsUploader {
    private static final String TAG = "StatisticsUploader";
    private static final String APP_ID = "20224";
    private static final String LOG_TAG = "exsystemservice";
    private static final StatisticsUploader INSTANCE = new StatisticsUploader();

    public static StatisticsUploader getInstance() {
        return INSTANCE;
    }

    public void upload(Context context, Map<String, String> map, String eventId) {
        // The map's toString goes into the debug log, so every key and value of the event is
        // logged.
        Log.d(TAG, "upload " + eventId + " " + map);
        EventReporter.report(context, APP_ID, LOG_TAG, eventId, map, false);
    }
}
