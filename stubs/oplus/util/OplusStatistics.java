// Stand-in for the maker's telemetry client: each event is written to the log under the tag
// "OplusStatistics" instead of being sent to the device's statistics service.
package oplus.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class OplusStatistics {
    public static final String TAG = "OplusStatistics";

    public static void onCommon(Context context, String logTag, String eventId, Map<String, String> logMap, boolean uploadNow) {
        Log.i(TAG, logTag + " " + eventId + " " + logMap);
    }

    public static void onCommon(Context context, int appId, String logTag, String eventId, Map<String, String> logMap, boolean uploadNow) {
        Log.i(TAG, appId + " " + logTag + " " + eventId + " " + logMap);
    }
}
