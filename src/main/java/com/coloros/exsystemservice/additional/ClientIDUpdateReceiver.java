/*
 * On its weekly broadcast, re-arms the next alarm and reports device client-id and region
 * properties as a statistics event. Reporting is throttled through two persistent timestamps so
 * that it happens at most about once per seven days.
 */
package com.coloros.exsystemservice.additional;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Slog;

import java.util.HashMap;
import java.util.Map;

import oplus.util.OplusStatistics;

public class ClientIDUpdateReceiver extends BroadcastReceiver {
    private final String TAG = "ClientIDUpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Other actions are ignored.
        if ("oplus.intent.action.CLIENT_ID_UPDATE".equals(intent.getAction())) {
            //reschedule next task
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {

                // The explicit component makes the alarm deliver only to this receiver; the alarm
                // is re-armed before the update so a failed update keeps the schedule.
                Intent intentR = new Intent("oplus.intent.action.CLIENT_ID_UPDATE");
                intentR.setComponent(new ComponentName(context, ClientIDUpdateReceiver.class));

                // Exact wall-clock wake-up seven days from now (604,800,000 ms), delivered even in
                // idle mode.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + AlarmManager.INTERVAL_DAY * 7,
                        PendingIntent.getBroadcast(context, 0, intentR, 0));
            }

            //do the real update opt
            updateClientId(context.getApplicationContext());
        }
    }

    /**
     * Reads the time of the last report and of a pending mark, reports when allowed, then resets
     * the mark; any exception is printed and the timestamps stay unchanged.
     */
    private void updateClientId(Context context) {
        try {
            long curTime = System.currentTimeMillis();

            long preTime = SystemProperties.getLong("persist.sys.oppo.cid_time", 0L);

            // Last report under seven days ago: the first such call only records a mark and
            // returns. A later call reports only once the mark itself is over seven days old.
            // Example: report at day 0, call at day 2 sets the mark to day 2, call at day 9
            // reports. A preTime of 0 (never reported) always skips this block.
            if (preTime + AlarmManager.INTERVAL_DAY * 7 > curTime) {
                Slog.d(TAG, "pre time:" + preTime + " update client id info");
                long preTimePre = SystemProperties.getLong("persist.sys.oppo.pre_cid_time", 0L);
                if (0 == preTimePre) {
                    SystemProperties.set("persist.sys.oppo.pre_cid_time", String.valueOf(curTime));
                    return;
                } else if (preTimePre + AlarmManager.INTERVAL_DAY * 7 < curTime) {
                    Slog.d(TAG, "pre_preTime:" + preTimePre + " add elapsed time < current");
                } else {
                    return;
                }
            }
            Slog.d(TAG, "update clientID infor");
            Map<String, String> map = new HashMap<>();

            String cidms = SystemProperties.get("ro.com.google.clientidbase.ms", "");
            map.put("clientidbasems", cidms);
            String cidvs = SystemProperties.get("ro.com.google.clientidbase.vs", "");
            map.put("clientidbasevs", cidvs);
            String cidtx = SystemProperties.get("ro.com.google.clientidbase.tx", "");
            map.put("clientidbasetx", cidtx);
            String regionmark = SystemProperties.get("ro.vendor.oplus.regionmark", "");
            map.put("region", regionmark);
            String carrier = SystemProperties.get("ro.vendor.oplus.operator", "");
            map.put("operator", carrier);

            OplusStatistics.onCommon(context, 20224, "google_data", "clientbase_id", map, false);

            // Stores this report's time and clears the mark, restarting the throttle cycle.
            SystemProperties.set("persist.sys.oppo.cid_time", String.valueOf(curTime));
            SystemProperties.set("persist.sys.oppo.pre_cid_time", String.valueOf(0L));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
