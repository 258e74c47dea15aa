/*
 * Checks that the app's multi-user and background-stream reports end up as records logged by
 * DcsStatisticsReceiver, which setUp registers for EventSender.ACTION_RECORD. A shadow of
 * ActivityManager makes the service report user 0 as running, and MANAGE_USERS is granted before
 * each test. awaitRecord polls, idling the main looper each time, until a log line under the
 * receiver's tag contains the expected fragment, because a report may arrive only after queued
 * work has run. The user test sends a user switch and then a date change; the stream test calls
 * the upload directly with start and end times in milliseconds.
 */
package com.coloros.exsystemservice.statistics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserManager;

import com.oplus.dcs.DcsStatisticsReceiver;
import com.oppo.statistics.upload.EventSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/** The app's multi-user and background-stream reports reach the statistics service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatisticsReportTest.RunningUsersShadow.class)
public class StatisticsReportTest {
    /** Host behaviour: Robolectric's activity manager service knows no running users; here user 0 runs. */
    @Implements(ActivityManager.class)
    public static class RunningUsersShadow extends ShadowActivityManager {
        /**
         * Returns a proxy that answers getRunningUserIds with {0} and passes every other call to
         * Robolectric's null proxy, which answers with default values.
         */
        @Implementation
        protected static IActivityManager getService() {
            IActivityManager none = ReflectionHelpers.createNullProxy(IActivityManager.class);
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) ->
                            method.getName().equals("getRunningUserIds") ? new int[] {0} : method.invoke(none, args));
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this receiver no record reaches the log, and every awaitRecord would time out.
        app.registerReceiver(new DcsStatisticsReceiver(), new IntentFilter(EventSender.ACTION_RECORD));
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_USERS);
    }

    @Test
    public void userSwitchAndDateChangeUploadTheUsersSummary() throws Exception {
        shadowOf(app.getSystemService(UserManager.class)).addUser(10, "work", 0);
        // The property names user 10, the user just added as "work".
        SystemProperties.set("persist.sys.oplus.multi_system_user", "10");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        // A record line begins with the event id, the app tag and the event name, followed by a
        // JSON body checked piece by piece below.
        awaitRecord("20224 exsystemservice user_switched {");
        awaitRecord("\"userId\":\"10\"");
        // Each user is written as fields joined by ## and ended by &&. User 0 is running through
        // the shadow, user 10 is stop, and only user 10, the one named in the property, carries 1
        // in its last field.
        awaitRecord("\"usersInfo\":\"0##running##0##0&&10##stop##0##1&&\"");
        // A date change reports user_state for user 0, the running user.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        awaitRecord("20224 exsystemservice user_state {");
        awaitRecord("\"userId\":\"0\"");
    }

    @Test
    public void backgroundStreamExitReportsDurationInSeconds() throws Exception {
        // 75,500 ms minus 10,000 ms is 65,500 ms, which is reported as 65 seconds: truncated, not
        // rounded to 66.
        BackgroundStreamStatistics.getInstance().uploadStreamDuration(app, "com.example.player",
                "background_stream_exit", 10_000, 75_500);
        awaitRecord("20225 20225004 background_stream_exit {");
        awaitRecord("\"duration\":\"65\"");
    }

    private static void awaitRecord(String part) throws InterruptedException {
        // At most 500 polls 10 ms apart, about five seconds, before the assertion decides.
        for (int i = 0; i < 500 && !hasRecord(part); i++) {
            Thread.sleep(10);
        }
        // On failure the message lists every line logged under the tag.
        assertTrue(part + " in " + ShadowLog.getLogsForTag(DcsStatisticsReceiver.TAG), hasRecord(part));
    }

    private static boolean hasRecord(String part) {
        // Idling the main looper first delivers pending broadcasts and posted work, so records
        // they produce are in the log before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(DcsStatisticsReceiver.TAG).stream().anyMatch(log -> log.msg.contains(part));
    }
}
