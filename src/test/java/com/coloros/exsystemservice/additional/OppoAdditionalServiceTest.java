/*
 * Exercises the binder the app publishes as "OPPO", calling it through the IOplusService proxy so
 * each method arrives as a transaction and meets the service's permission and interface-token
 * checks. The service runs some work on its own threads, so every test idles before it looks at
 * files, the stamp database, log output or system properties. setUp makes the caller the system
 * uid and clears the stamp id used here, so stamp counts start from zero in each test. The refusal
 * tests switch to an app uid, or use another interface token, and expect the calls to be refused
 * or ignored.
 */
package com.coloros.exsystemservice.additional;

import static com.coloros.exsystemservice.InProcessBinders.call;
import static com.coloros.exsystemservice.InProcessBinders.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.IOplusService;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** The "OPPO" service after the app starts, through transactions on its published binder. */
@RunWith(RobolectricTestRunner.class)
public class OppoAdditionalServiceTest {
    private static final String SAFE = "oppo.permission.OPPO_COMPONENT_SAFE";
    private static final String STAMP = "010101";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private IOplusService oppo;

    /** Runs what the app's threads have queued. */
    static void idleAll() {
        // Two passes, because a task run on one looper may post to a looper the first pass already
        // idled. The second pass runs that follow-up work.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        oppo = IOplusService.Stub.asInterface(remote(ServiceManager.getService("OPPO")));
        // Uid 1000 is the system uid, which passes the service's permission checks; the refusal
        // test overrides it with an app uid.
        ShadowBinder.setCallingUid(1000);
        // Clearing the shared stamp id before each test keeps rows from an earlier test from
        // skewing the row counts and the daily limit.
        oppo.sendDeleteStampId(STAMP);
        idleAll();
    }

    private static int stampRows(String id) {
        // Opens, read-only, the same relative path the service writes under the test's working
        // directory.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase("data/oppo/log/stamp/stamp.db", null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT logmap FROM systemstamp WHERE eventid=?", new String[] {id})) {
            return c.getCount();
        }
    }

    private static String statistics() {
        // Joins every message of the statistics tag with newlines. An empty result means nothing
        // was reported, and a single report contains no newline.
        return ShadowLog.getLogsForTag("OplusStatistics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void flashLightCallsFailWithoutTheDeviceNode() throws Exception {
        // Without the flash device node each call returns false rather than throwing, and the
        // state read gives an empty string. The last check shows the service did not create the
        // node.
        assertFalse(oppo.openFlashLight());
        assertFalse(oppo.closeFlashLight());
        assertEquals("", oppo.getFlashLightState());
        assertFalse(new File("/proc/qcom_flash").exists());
    }

    @Test
    public void logControlsReachTheLogService() throws Exception {
        oppo.startSensorLog(true);
        assertEquals("file", oppo.getOplusLogInfoString(1));
        oppo.stopSensorLog();
        assertEquals("off", SystemProperties.get(OppoLogService.SENSOR_LOG_PROPERTY));
        oppo.assertKernelPanic();
        assertEquals("1", SystemProperties.get(OppoLogService.KERNEL_PANIC_PROPERTY));

        // Registers one service per log action, with a class name made distinct by the action's
        // hash, so the binds the service issues for those actions resolve in the shadow package
        // manager.
        for (String action : new String[] {OppoLogService.ACTION_LOG_CORE, OppoLogService.ACTION_FILE_ENCODE_HELPER}) {
            ComponentName cn = new ComponentName("com.example.log", "com.example.log." + action.hashCode());
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
            shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(action));
        }
        // Measured as a difference, so connections already bound at app start do not affect the
        // count of two new binds.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        oppo.StartLogCoreService();
        oppo.startOplusFileEncodeHelperService();
        idleAll();
        assertTrue(oppo.iScoreLogServiceRunning());
        assertEquals(bound + 2, shadowOf(app).getBoundServiceConnections().size());
        oppo.unbindCoreLogService();
        oppo.unbindOplusFileEncodeHelperService();
        assertFalse(oppo.iScoreLogServiceRunning());
        // Both unbind calls release their connections, so exactly two appear among the unbound
        // ones.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        File src = tmp.newFile("src.log");
        Files.write(src.toPath(), "log".getBytes());
        // The dcs folder does not exist yet, so the successful copy shows that copyFileForDcs
        // creates the destination's parent.
        File dst = new File(tmp.getRoot(), "dcs/dst.log");
        assertTrue(oppo.copyFileForDcs(src.getPath(), dst.getPath()));
        assertEquals("log", new String(Files.readAllBytes(dst.toPath())));
        File systemLog = new File(OppoLogService.SYSTEM_LOG_DIR, "test.log");
        systemLog.getParentFile().mkdirs();
        Files.write(systemLog.toPath(), "log".getBytes());
        // The assertions come after idleAll so that deletes handed to another thread have also
        // run.
        oppo.deleteFileForDcs(dst.getPath());
        oppo.deleteSystemLogFile();
        idleAll();
        assertFalse(dst.exists());
        assertFalse(systemLog.exists());
    }

    @Test
    public void logServiceErrorPaths() throws Exception {
        // This test registers no service for the log-core action, so the bind finds nothing and
        // the service reports that it is not running.
        oppo.StartLogCoreService();
        idleAll();
        assertFalse(oppo.iScoreLogServiceRunning());
        // A missing source makes the DCS copy return false instead of throwing.
        assertFalse(oppo.copyFileForDcs(new File(tmp.getRoot(), "missing").getPath(), new File(tmp.getRoot(), "dst").getPath()));
        // An unknown info key yields null, unlike the empty string of the flash state.
        assertEquals(null, oppo.getOplusLogInfoString(7));
    }

    @Test
    public void timeZoneFilesOutsideTheZoneInfoFolderAreRefused() throws Exception {
        // copyFile and deleteFile demand this permission; without it the app-uid test sees
        // SecurityException.
        shadowOf(app).grantPermissions(SAFE);
        File src = tmp.newFile("tzdata");
        File outside = new File(tmp.getRoot(), "tz/tzdata");
        // The first argument is the target. copyFile returns true even when it refuses, so only
        // the missing file and the log line show that a target outside the zone-info folder was
        // rejected.
        assertTrue(oppo.copyFile(outside.getPath(), src.getPath()));
        assertTrue(oppo.copyFile("/data/misc/zoneinfo/tzdata", new File(tmp.getRoot(), "missing").getPath()));
        assertTrue(oppo.deleteFile(src.getPath()));
        idleAll();
        assertFalse(outside.exists());
        assertTrue(src.exists());
        // Only the copy to the outside path logs this message; the copy into the zone-info folder
        // from a missing source does not.
        assertEquals(1, ShadowLog.getLogsForTag("ZoneInfoDataFileController").stream().filter(l -> l.msg.contains("copy to this path is not allowed")).count());
    }

    @Test
    public void stampEventIsStoredAndDeleted() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("k", "it's");
        oppo.sendOnStampEvent(STAMP, map);
        idleAll();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase("data/oppo/log/stamp/stamp.db", null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT logmap FROM systemstamp WHERE eventid=?", new String[] {STAMP})) {
            assertTrue(c.moveToFirst());
            // The map is stored as a JSON object, with the apostrophe in the value replaced by
            // '|'.
            assertEquals("{\"k\":\"it|s\"}", c.getString(0));
            assertFalse(c.moveToNext());
        }
        oppo.sendDeleteStampId(STAMP);
        idleAll();
        assertEquals(0, stampRows(STAMP));
    }

    @Test
    public void stampsBeyondTheConfigOrTheDailyLimitAreDropped() throws Exception {
        // This event id is not in the stamp config, so no row is written for it.
        oppo.sendOnStampEvent("019999", new HashMap<>());
        // Eleven sends of the configured id leave ten rows, so the daily limit drops the eleventh.
        for (int i = 0; i < 11; i++) {
            oppo.sendOnStampEvent(STAMP, new HashMap<>());
        }
        idleAll();
        assertEquals(0, stampRows("019999"));
        assertEquals(10, stampRows(STAMP));
    }

    @Test
    public void qualityEventOfTheConfigIsReported() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("typeCode", "x");
        map.put("k", "v");
        // The second id yields no statistics line, which the no-newline check confirms. In the
        // reported map, the caller's typeCode value x is replaced by the event id.
        oppo.sendQualityDCSEvent("101010001", map);
        oppo.sendQualityDCSEvent("101010002", map);
        idleAll();
        String reported = statistics();
        assertTrue(reported, reported.startsWith("system_quality 101010001 {"));
        assertTrue(reported, reported.contains("typeCode=101010001") && reported.contains("k=v"));
        assertFalse(reported, reported.contains("\n"));
    }

    @Test
    public void callersWithoutThePermissionAreRefused() throws Exception {
        // An app uid without the permission: stamp and quality calls are dropped silently, the
        // zone-info calls throw, the kernel-panic property stays empty, and the DCS copy and
        // delete leave the files alone.
        ShadowBinder.setCallingUid(10001);
        oppo.sendOnStampEvent(STAMP, new HashMap<>());
        oppo.sendQualityDCSEvent("101010001", new HashMap<>());
        assertThrows(SecurityException.class, () -> oppo.copyFile("/data/misc/zoneinfo/tzdata", "tzdata"));
        assertThrows(SecurityException.class, () -> oppo.deleteFile("/data/misc/zoneinfo/tzdata"));
        oppo.assertKernelPanic();
        File src = tmp.newFile("src.log");
        assertFalse(oppo.copyFileForDcs(src.getPath(), new File(tmp.getRoot(), "dst.log").getPath()));
        oppo.deleteFileForDcs(src.getPath());
        idleAll();
        assertTrue(src.exists());
        assertEquals(0, stampRows(STAMP));
        assertEquals("", statistics());
        assertEquals("", SystemProperties.get(OppoLogService.KERNEL_PANIC_PROPERTY));
    }

    @Test
    public void callsWithAnotherInterfaceTokenAreRefused() {
        // A transaction whose token names another interface is rejected with SecurityException
        // before any method runs, so the sensor log property keeps its default.
        assertThrows(SecurityException.class, () -> call(remote(ServiceManager.getService("OPPO")), "android.os.IOther", IBinder.FIRST_CALL_TRANSACTION, true));
        assertEquals("off", SystemProperties.get(OppoLogService.SENSOR_LOG_PROPERTY, "off"));
    }

    @Test
    public void dumpFlashget() throws Exception {
        File out = tmp.newFile("dump.txt");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            ServiceManager.getService("OPPO").dump(fos.getFD(), new String[] {"flashget"});
        }
        assertTrue(new String(Files.readAllBytes(out.toPath())).startsWith("Permission Denial"));
        shadowOf(app).grantPermissions("android.permission.DUMP");
        // Reopening the file truncates it, so the second read sees only the dump made after DUMP
        // was granted.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            ServiceManager.getService("OPPO").dump(fos.getFD(), new String[] {"flashget"});
        }
        String dump = new String(Files.readAllBytes(out.toPath()));
        assertTrue(dump, dump.startsWith("flashget:\nsensor log: off\n"));
    }
}
