package com.oppo.statistics.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Looper;

import com.oplus.dcs.DcsStatisticsReceiver;
import com.oppo.statistics.upload.EventSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** EventReporter builds an EventLog and EventSender delivers it to the statistics service. */
@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new DcsStatisticsReceiver(), new IntentFilter(EventSender.ACTION_RECORD));
    }

    @Test
    public void reportDeliversAJsonEventWithTheAppId() {
        EventReporter.report(app, "20224", "tag_1", "event_1", Collections.singletonMap("k", "v"), true);
        assertEquals("9 20224 tag_1 event_1 {\"k\":\"v\"} now", lastRecord());
    }

    @Test
    public void aNullMapIsSentAsAnEmptyObject() {
        EventReporter.report(app, "20224", "tag_1", "event_1", null, false);
        assertEquals("9 20224 tag_1 event_1 {}", lastRecord());
    }

    private static String lastRecord() {
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(DcsStatisticsReceiver.TAG);
        return logs.get(logs.size() - 1).msg;
    }
}
