/*
 * Checks the periodic client-id report inside Robolectric. The first test fires by hand the alarm
 * that app startup scheduled; the second sends broadcasts straight to the receiver. Reports are
 * counted as log lines under the statistics tag. The receiver stores the time of its last report
 * in a persisted system property, so the second test rewinds that property by eight days to open
 * the next seven-day window.
 */
package com.coloros.exsystemservice.additional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** The client-id report: the alarm set at boot reaches the receiver, which reports at most once in 7 days. */
@RunWith(RobolectricTestRunner.class)
public class ClientIDUpdateReceiverTest {
    private static final String ACTION = "oplus.intent.action.CLIENT_ID_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scans every alarm the shadow alarm manager holds and matches on the saved intent's action,
     * not on the target class. Returns null when none matches, so a caller then fails with a
     * NullPointerException rather than an assertion.
     */
    private ScheduledAlarm clientIdAlarm() {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static long reports() {
        // Each report counts as one statistics log line containing the clientbase_id event, so a
        // delivery the receiver skips leaves the count unchanged.
        return ShadowLog.getLogsForTag("OplusStatistics").stream().filter(l -> l.msg.contains("google_data clientbase_id")).count();
    }

    private void deliver() {
        // Targets the receiver by component, then idles all loopers so any work it posted has run
        // before the counts are read.
        app.sendBroadcast(new Intent(ACTION).setComponent(new ComponentName(app, ClientIDUpdateReceiver.class)));
        OppoAdditionalServiceTest.idleAll();
    }

    @Test
    public void bootAlarmReachesTheReceiverWhichReportsAndRearms() throws Exception {
        // Taken before the alarm fires, so the rearmed trigger time must lie at least seven days
        // past this moment.
        long start = System.currentTimeMillis();
        clientIdAlarm().operation.send();
        OppoAdditionalServiceTest.idleAll();
        assertEquals(1, reports());
        // The second lookup finds an alarm with the same action but a trigger time a week on,
        // which shows the receiver set it again.
        assertTrue(clientIdAlarm().triggerAtTime >= start + 7 * AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void reportsAtMostOnceInSevenDays() {
        deliver();
        deliver();
        assertEquals(1, reports());
        // The first delivery stored a nonzero time here, and the second delivery within the week
        // added no report.
        assertNotEquals(0L, SystemProperties.getLong("persist.sys.oppo.pre_cid_time", 0L));
        deliver();
        assertEquals(1, reports());
        // Eight days back puts the stored time outside the seven-day window, so the next delivery
        // reports again and the count goes from 1 to 2.
        long eightDaysAgo = System.currentTimeMillis() - 8 * AlarmManager.INTERVAL_DAY;
        SystemProperties.set("persist.sys.oppo.pre_cid_time", String.valueOf(eightDaysAgo));
        deliver();
        assertEquals(2, reports());
    }
}
