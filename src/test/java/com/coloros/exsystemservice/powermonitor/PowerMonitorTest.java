/*
 * Tests the power monitor published as oplus_power_monitor, calling its local OplusPowerMonitor
 * object directly and using raw transactions for the alarm codes. Work the service posts to its
 * loopers runs through idleAll after each step, and time moves with ShadowSystemClock, so records,
 * current figures and diagnosis results are read back from the dump. Battery charge arrives as
 * sticky ACTION_BATTERY_CHANGED broadcasts, network state through the shadowed ConnectivityManager
 * and CONNECTIVITY_ACTION, and screen state through screen broadcasts. Other tests cover record
 * limits, enabled and monitoring state, the rpmh node reader and app categories.
 */
package com.coloros.exsystemservice.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ServiceManager;
import android.telephony.SubscriptionManager;

import com.coloros.exsystemservice.HostApplication;
import com.oplus.app.OplusAlarmInfo;
import com.oplus.app.OplusWakeLockInfo;
import com.oplus.os.OplusPowerMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerMonitorTest {
    /**
     * Token written before every raw transaction; it also names the local interface queried in
     * setUp.
     */
    private static final String DESCRIPTOR = "com.oplus.os.IOplusPowerMonitor";
    private Application app;
    private IBinder binder;
    private OplusPowerMonitor monitor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.DUMP");
        binder = ServiceManager.getService("oplus_power_monitor");
        // The service lives in this process, so the binder hands back its own object and monitor
        // calls skip parceling.
        monitor = (OplusPowerMonitor) binder.queryLocalInterface(DESCRIPTOR);
        // Runs the start-up work the service has queued.
        idleAll();
    }

    /**
     * Idles the main looper, then each other looper whose thread is alive, then the main looper
     * again to run what those handlers posted back; loopers of dead threads are skipped.
     */
    private static void idleAll() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock and runs everything due by the new time.
     */
    private static void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        idleAll();
    }

    private String dump() throws Exception {
        File file = File.createTempFile("pmdump", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            binder.dump(out.getFD(), new String[0]);
        }
        String text = new String(Files.readAllBytes(file.toPath()));
        file.delete();
        return text;
    }

    /**
     * Transaction 7 takes a present-marker 1 followed by the parceled OplusAlarmInfo; the reply is
     * not read.
     */
    private void addAlarm(String pkg, int type, long time) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(1);
        new OplusAlarmInfo(pkg, type, time).writeToParcel(data, 0);
        data.setDataPosition(0);
        binder.transact(7, data, Parcel.obtain(), 0);
        data.recycle();
    }

    /**
     * Transaction 8 takes a start and an end time and replies with the alarms in that window;
     * readException rethrows any error the service wrote.
     */
    private List<OplusAlarmInfo> alarms(long start, long end) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeLong(start);
        data.writeLong(end);
        data.setDataPosition(0);
        binder.transact(8, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply.createTypedArrayList(OplusAlarmInfo.CREATOR);
    }

    private void charge(int mAh) {
        // charge_counter is given in µAh, so 3000 mAh is sent as 3000000.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("charge_counter", mAh * 1000));
        idleAll();
    }

    /**
     * Sets the active network, null meaning none, then broadcasts the change.
     */
    private void network(NetworkInfo info) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleAll();
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        idleAll();
    }

    /** Connected 30 min draining 10 mAh, then disconnected 20 min draining 20 mAh, then Wi-Fi. */
    private void drainWhileDisconnected() {
        // Charge is set before start so the monitor has a starting level.
        charge(3000);
        monitor.start();
        advance(Duration.ofMinutes(30));
        charge(2990);
        network(null);
        advance(Duration.ofMinutes(20));
        charge(2970);
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // A short step lets the Wi-Fi change be processed so the disconnected period is closed.
        advance(Duration.ofMillis(100));
    }

    @Test
    public void alarmRecordsCountWakeupsAndAnswerTimeWindows() throws Exception {
        addAlarm("com.example.a", 0, 1000);
        addAlarm("com.example.a", 2, 2000);
        addAlarm("com.example.b", 1, 3000);
        addAlarm("com.example.b", 0, 9000);
        // The window is inclusive at both ends: the records at 2000 and 3000 are in, those at 1000
        // and 9000 are out.
        List<OplusAlarmInfo> window = alarms(2000, 3000);
        assertEquals(2, window.size());
        assertEquals("com.example.a", window.get(0).packageName);
        assertEquals(3000, window.get(1).time);
        assertEquals(0, alarms(3001, 8999).size());
        assertEquals(4, alarms(0, Long.MAX_VALUE).size());
        String dump = dump();
        // Types 0 and 2 count as wakeups and type 1 does not, giving 3 of 4: a has 2 and b has 1.
        assertTrue(dump, dump.contains("alarm records: 4, wakeups: 3"));
        assertTrue(dump, dump.contains("com.example.a: 2 ") && dump.contains("com.example.b: 1 "));
    }

    @Test
    public void alarmRecordsKeepTheNewest1024() throws Exception {
        // 1025 records against a cap of 1024 drop the oldest, so the first kept time is 2.
        for (int i = 1; i <= 1025; i++) {
            addAlarm("com.example.a", 1, i);
        }
        List<OplusAlarmInfo> all = alarms(0, Long.MAX_VALUE);
        assertEquals(1024, all.size());
        assertEquals(2, all.get(0).time);
    }

    @Test
    public void wakeupListStopsGrowingWhenFull() {
        AlarmMonitor alarmMonitor = new AlarmMonitor();
        // Wakeups for 102 distinct packages stop at 101 entries; once full, a further wakeup for
        // p0 leaves the top count at 1.
        for (int i = 0; i < 102; i++) {
            alarmMonitor.increaseAppWakeup(0, "p" + i);
        }
        assertEquals(101, alarmMonitor.getSortedRecords().size());
        alarmMonitor.increaseAppWakeup(2, "p0");
        assertEquals(1, alarmMonitor.getSortedRecords().get(0).count);
    }

    @Test
    public void wakeLockRecordsAddRemoveAndWindow() {
        monitor.addWakeLockInfo(new OplusWakeLockInfo("sync", "com.example.a", 1000));
        monitor.addWakeLockInfo(new OplusWakeLockInfo("play", "com.example.b", 2000));
        monitor.addWakeLockInfo(new OplusWakeLockInfo("sync", "com.example.c", 3000));
        // Removal matches the added lock even though the removing info carries another time.
        monitor.removeWakeLockInfo(new OplusWakeLockInfo("sync", "com.example.a", 5000));
        List<OplusWakeLockInfo> all = monitor.getWakeLockInfos(0, Long.MAX_VALUE);
        // a's lock is gone, leaving b and c in the order they were added.
        assertEquals(2, all.size());
        assertEquals("play", all.get(0).tag);
        // Only c's lock, at 3000, falls in the 2500–3000 window.
        List<OplusWakeLockInfo> window = monitor.getWakeLockInfos(2500, 3000);
        assertEquals(1, window.size());
        assertEquals("com.example.c", window.get(0).packageName);
    }

    @Test
    public void startStopEnabledVersionAndConfig() throws Exception {
        // Before start the monitor is enabled but not monitoring, and alarms are still recorded.
        assertEquals("1.0", monitor.getVersion());
        assertEquals("enabled=true,monitoring=false", monitor.getConfig());
        monitor.addAlarmInfo(new OplusAlarmInfo("com.example.a", 0, 1000));
        monitor.start();
        assertEquals("enabled=true,monitoring=true", monitor.getConfig());
        assertTrue(dump().contains("alarm records: 1, wakeups: 0"));
        monitor.stop();
        monitor.setEnabled(false);
        // Once disabled, new alarm and wake-lock infos are ignored: the earlier alarm stays the
        // only one and no wake lock is kept.
        assertEquals("enabled=false,monitoring=false", monitor.getConfig());
        monitor.addAlarmInfo(new OplusAlarmInfo("com.example.a", 0, 2000));
        monitor.addWakeLockInfo(new OplusWakeLockInfo("sync", "com.example.a", 2000));
        assertEquals(1, monitor.getAlarmInfos(0, Long.MAX_VALUE).size());
        assertEquals(0, monitor.getWakeLockInfos(0, Long.MAX_VALUE).size());
    }

    @Test
    public void trafficMonitorReportsConnectedAndDisconnectedCurrent() throws Exception {
        drainWhileDisconnected();
        String dump = dump();
        // 10 mAh over 30 min is 10 / 0.5 h = 20 mA; 20 mAh over 20 min is 20 / (1/3 h) = 60 mA.
        assertTrue(dump, dump.contains("connected average current: 20.0mA over 1800000ms"));
        assertTrue(dump, dump.contains("disconnected average current: 60.0mA over 1200000ms"));
    }

    /**
     * Gives the device one active subscription in slot 0, writes the report to
     * HostApplication.NHS_REPORT, and keeps the screen off for 20 minutes before the drain; the
     * diagnosis result is read from the dump.
     */
    private String diagnose(String report) throws Exception {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        HostApplication.NHS_REPORT.getParentFile().mkdirs();
        Files.write(HostApplication.NHS_REPORT.toPath(), report.getBytes());
        screen(Intent.ACTION_SCREEN_OFF);
        advance(Duration.ofMinutes(20));
        screen(Intent.ACTION_SCREEN_ON);
        drainWhileDisconnected();
        return dump();
    }

    @Test
    public void highDrainWhileDisconnectedRunsTheDiagnosis() throws Exception {
        // 3600 s of poor signal in the 70 min since the screen went off
        assertTrue(diagnose("{\"sigGrid0T\":[3600],\"noRegT\":[0]}").contains("network diagnose: 1506"));
    }

    @Test
    public void frequentNetworkSwitchesGiveTheSwitchCountType() throws Exception {
        // 1000 switches in 70 min, 14 a minute
        assertTrue(diagnose("{\"iRatC\":[1000],\"noRegT\":[0]}").contains("network diagnose: 1502"));
    }

    @Test
    public void procInfoOfAMissingNodeIsNull() throws Exception {
        // The rpmh root is pointed at a temp directory through the vendor.rpmh.root property,
        // which is cleared afterwards so it does not affect other tests.
        File root = Files.createTempDirectory("rpmh").toFile();
        Files.write(new File(root, "stats").toPath(), "a,b".getBytes());
        System.setProperty("vendor.rpmh.root", root.getPath());
        try {
            assertEquals("a,b", PowerMonitorHidlHelper.getProcInfo("stats"));
            // A node that does not exist reads as null rather than throwing.
            assertNull(PowerMonitorHidlHelper.getProcInfo("missing"));
        } finally {
            System.clearProperty("vendor.rpmh.root");
        }
    }

    @Test
    public void appCategoriesFromBuiltInListAndEvent() throws Exception {
        // The first package has category 1 from the built-in list; the other, not listed, gets 0.
        monitor.addAlarmInfo(new OplusAlarmInfo("com.tencent.mm", 0, 1000));
        monitor.addAlarmInfo(new OplusAlarmInfo("com.example.reader", 0, 1000));
        String dump = dump();
        assertTrue(dump, dump.contains("com.tencent.mm: 1 category:1"));
        assertTrue(dump, dump.contains("com.example.reader: 1 category:0"));
        // The event holds comma-separated category#package entries, and its values override the
        // built-in ones.
        monitor.notifyEvent(PowerMonitor.EVENT_APP_CATEGORIES, "9#com.example.reader,2#com.tencent.mm");
        dump = dump();
        assertTrue(dump, dump.contains("com.tencent.mm: 1 category:2"));
        assertTrue(dump, dump.contains("com.example.reader: 1 category:9"));
    }
}
