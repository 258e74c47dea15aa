/*
 * boot sends the locked-boot broadcast, takes the service start it causes and runs the service
 * through create and startCommand. install fakes packages whose services carry a permission, an
 * intent-filter action and metadata. The main looper is advanced in whole seconds by idle, and
 * each outcome is read back from started services, sent broadcasts, the settings provider, system
 * settings or the last line logged under one tag. setUp clears the singletons and reruns the
 * provider so every test begins from nothing. tearDown restores the restart duration and upgrade
 * flag that some tests change.
 */
package com.coloros.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.coloros.appmanager.provider.AppManagerDatabaseHelper;
import com.coloros.appmanager.utils.AppManagerConfigParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** The app manager as the program runs it: started on locked boot, then driven by broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ColorAppManagerServiceTest {
    /**
     * Granted to the test app in setUp, and requested and granted by packages that install marks
     * permitted; the unpermitted package in the first test is not bound.
     */
    private static final String PERSISTENT = "com.oppo.permission.safe.PERSISTENT";
    private static final String SAFE = "oppo.permission.OPPO_COMPONENT_SAFE";
    /**
     * Services are found by the action of their intent filter: binds counts BIND starts, and
     * starts counts any action given.
     */
    private static final String BIND = "com.coloros.appmanager.APPMANAGER_BIND";
    private static final String START = "com.coloros.appmanager.APPMANAGER_START_SERVICE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        // The process holds these singletons once; each test here is a fresh boot.
        setStatic(ColorServicesInfoManager.class, "instance", null);
        setStatic(AppManagerDatabaseHelper.class, "instance", null);
        // Reruns the settings provider's onCreate after its database helper singleton was cleared
        // above.
        cr.acquireContentProviderClient(AppConfig.uri).getLocalContentProvider().onCreate();
        shadowOf(app).grantPermissions(PERSISTENT, SAFE);
        // as on a device, unbinding does not report a disconnect
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        // Puts back the 1000 ms restart duration, which the ROM-update test raises to 7000 ms
        // through its config.
        AppConfig.serviceRestartDuration = 1000L;
        ShadowPackageManager.setDeviceUpgrading(false);
    }

    @Test
    public void keepAliveServicesAreBoundAfterUnlockByTheirMetadata() {
        // delayTime 3000 holds the bind back for 3 s after unlock, while appmanager_config_flag 1
        // lets the early service bind while the user is still locked.
        install("com.example.keep", "com.example.keep.KeepService", BIND, true, meta("delayTime", 3000));
        install("com.example.early", "com.example.early.EarlyService", BIND, true, meta("appmanager_config_flag", 1));
        install("com.example.other", "com.example.other.OtherService", BIND, false, null);
        shadowOf(app.getSystemService(android.os.UserManager.class)).setUserUnlocked(false);
        boot();
        // While locked, only the flagged early service is bound.
        idle(5);
        assertEquals(1, binds("com.example.early"));
        assertEquals(0, binds("com.example.keep"));

        shadowOf(app.getSystemService(android.os.UserManager.class)).setUserUnlocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        idle(2);
        assertEquals(0, binds("com.example.keep"));
        // After 2 s the keep service is still unbound; after 4 s it is, which matches its
        // delayTime of 3000 ms.
        idle(2);
        assertEquals(1, binds("com.example.keep"));
        assertEquals(0, binds("com.example.other"));
        // The last published list names both bound packages.
        assertEquals("appmanager_persist_package_list 1 [com.example.early, com.example.keep]", lastPublished());
    }

    @Test
    public void startOnceServicesAreStartedByTheirConditions() {
        Bundle on = meta("delayTime", 2000);
        on.putInt("secondary_user_delayTime", 60000);
        on.putString("start_settings", "assist_on:111:strong");
        install("com.example.on", "com.example.on.StartService", START, true, on);
        Bundle off = new Bundle();
        // Names a package that is not installed, so this service's start condition fails.
        off.putString("package_installed", "com.example.absent:1:strong");
        install("com.example.off", "com.example.off.StartService", START, true, off);
        boot();
        // Three seconds pass the 2000 ms delay of the permitted service.
        idle(3);
        assertEquals(1, starts("com.example.on", START));
        assertEquals(0, starts("com.example.off", START));

        // A second boot broadcast while unlocked, or a second start pass, starts nothing again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Called directly as a second start pass; the count below stays at 1.
        ColorServicesInfoManager.getInstance().startServicesIfNeed();
        idle(3);
        assertEquals(1, starts("com.example.on", START));
    }

    @Test
    public void settingsProviderUpsertsQueriesAndRebinds() {
        install("com.example.keep", "com.example.keep.KeepService", BIND, true, null);
        boot();
        idle(1);
        assertEquals(1, binds("com.example.keep"));

        // A row with startState 0 unbinds the bound service, and startState 1 binds it again,
        // giving 2 binds in all.
        cr.insert(AppConfig.uri, row("com.example.keep", 0));
        idle(1);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        cr.insert(AppConfig.uri, row("com.example.keep", 1));
        idle(1);
        assertEquals(2, binds("com.example.keep"));
        // Two inserts for the same package leave one row holding the latest state, so insert
        // replaces rather than adds.
        try (Cursor c = cr.query(AppConfig.uri, null, "packageName = ?", new String[] {"com.example.keep"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("startState")));
        }

        // Update and delete are refused with a SecurityException even while the permission is
        // held.
        for (Runnable refused : Arrays.<Runnable>asList(
                () -> cr.update(AppConfig.uri, row("com.example.keep", 0), null, null),
                () -> cr.delete(AppConfig.uri, null, null))) {
            assertRefused(refused);
        }
        // Without PERSISTENT, even a query is refused.
        shadowOf(app).denyPermissions(PERSISTENT);
        assertRefused(() -> cr.query(AppConfig.uri, null, null, null, null));
    }

    @Test
    public void romUpdateReloadsTheConfigIntoTheBackOff() {
        install("com.example.keep", "com.example.keep.KeepService", BIND, true, null);
        boot();
        idle(1);
        // The provider's config carries version 2 and a restart duration of 7000 ms.
        RomUpdateProvider.xml = "<config><version>2</version><service_restart_duartion>7000"
                + "</service_restart_duartion></config>";
        // Registers the provider under this authority so the service's query reaches it.
        Robolectric.buildContentProvider(RomUpdateProvider.class).create("com.nearme.romupdate.provider.db");
        File local = new File("/data/oppo/coloros/appmanager/sys_appmanager_config.xml");
        File created = local;
        // Climbs to the highest directory that did not exist yet, so cleanup removes only what the
        // test created.
        while (!created.getParentFile().exists()) {
            created = created.getParentFile();
        }
        try {
            app.sendBroadcast(new Intent("oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS").putStringArrayListExtra(
                    "ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Collections.singletonList("sys_appmanager_config"))));
            idle(0);
            assertTrue(local.exists());
            // a version padded with blanks reads as 0
            assertTrue(new AppManagerConfigParser(ColorServicesInfoManager.getInstance()).isRemoteNewer(
                    "<config><version> 3 </version></config>", RomUpdateProvider.xml));
        } finally {
            // Deletes the file, then each parent in turn up to created; it stops early if a delete
            // fails.
            for (File f = local; f.delete() && !f.equals(created); f = f.getParentFile()) {
            }
        }
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // Drops the latest bound connection, so the service has to rebind after the restart
        // duration from the config.
        connections.get(connections.size() - 1).onServiceDisconnected(
                new ComponentName("com.example.keep", "com.example.keep.KeepService"));
        // At 6.9 s there is no rebind yet; one more second passes 7000 ms and the rebind follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertEquals(1, binds("com.example.keep"));
        idle(1);
        assertEquals(2, binds("com.example.keep"));
    }

    @Test
    public void addedPackageWithBindServiceIsBound() {
        boot();
        install("com.example.added", "com.example.added.KeepService", BIND, true, null);
        // The package name travels in the package: data URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        idle(1);
        assertEquals(1, binds("com.example.added"));

        // the freed key goes to one new package only
        install("com.example.added", "com.example.added.KeepService", BIND, false, null);
        // Reinstalled without the permission and announced again; by the end only b and c are
        // listed, and added is gone.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        for (String pkg : Arrays.asList("com.example.b", "com.example.c")) {
            install(pkg, pkg + ".KeepService", BIND, true, null);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
            idle(1);
        }
        assertEquals("appmanager_persist_package_list 1 [com.example.b, com.example.c]", lastPublished());
    }

    @Test
    public void unlockPromptsAndScreenOffTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // outside the quiet hours 02:00-05:00
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            boot();
            idle(31);
            // Sticky, so the battery level of 80 can be read later without a receiver registered
            // at the time.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
            Settings.Secure.putInt(cr, "com.oppo.ota.detected_status", 1);
            Settings.System.putInt(cr, "com.oppo.ota.downloaded_status", 1);
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName("com.oppo.launcher", "com.oppo.launcher.Launcher");
            // The launcher is reported as the top task.
            shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));

            // Two unlocks: the download dialog is broadcast each time, but the install warning
            // only once.
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            idle(0);
            assertEquals(2, broadcasts("oppo.intent.action.OTA_SHOW_DOWNLOAD_DIALOG"));
            // the install warning waits a day after it was shown
            assertEquals(1, broadcasts("oppo.intent.action.OTA_SHOW_WARNING_DIALOG"));
        } finally {
            // Restores the zone even when an assertion fails.
            TimeZone.setDefault(zone);
        }

        // Taken before screen-off, so the stored time cannot be earlier than this.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        // Polls up to 100 times at 50 ms, about 5 s, until the setting appears.
        for (int i = 0; i < 100 && Settings.System.getString(cr, "com.coloros.appmanager.last_screenoff") == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(Long.parseLong(Settings.System.getString(cr, "com.coloros.appmanager.last_screenoff")) >= before);
        assertTrue(Long.parseLong(SystemProperties.get("persist.sys.ota.last_screenoff", "0")) >= before);
    }

    @Test
    public void otaUpgradeSyncsSettingsIntoTheTableOnce() {
        // Marks the device as upgrading so that boot runs the one-time sync.
        ShadowPackageManager.setDeviceUpgrading(true);
        Settings.System.putInt(cr, "floating_ball_switch", 1);
        // An existing row that the sync keeps at state 1.
        cr.insert(AppConfig.uri, row("com.coloros.colordirectservice", 1));
        boot();
        try (Cursor c = cr.query(AppConfig.uri, null, null, null, "packageName")) {
            List<String> rows = new ArrayList<>();
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("packageName")) + "=" + c.getInt(c.getColumnIndex("startState")));
            }
            // Sorted by packageName: the existing row is kept, floatassistant follows the
            // floating-ball setting with 1, and gesture is added with 0.
            assertEquals(Arrays.asList("com.coloros.colordirectservice=1", "com.coloros.floatassistant=1",
                    "com.coloros.gesture=0"), rows);
        }
        // The preference flag records that the sync has run.
        assertTrue(app.getSharedPreferences("app_manager_preferences", 0).getBoolean("init_database_flag", false));
    }

    /** The ROM-update provider of another app, answering the config of one filter. */
    public static class RomUpdateProvider extends ContentProvider {
        /**
         * Static so each test can set the XML before the provider is built.
         */
        static String xml;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {"xml"});
            // Only this filter selection gets a row; any other query gets an empty cursor with the
            // xml column.
            if ("filtername=\"sys_appmanager_config\"".equals(selection)) {
                c.addRow(new Object[] {xml});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void boot() {
        // Cleared so the next started service is the one this boot causes.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        idle(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ColorAppManagerService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ColorAppManagerService.class, started).create().startCommand(0, 1);
        idle(0);
    }

    private void install(String pkg, String cls, String action, boolean permitted, Bundle metaData) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // Only permitted packages request PERSISTENT, and it is marked as granted.
        if (permitted) {
            pi.requestedPermissions = new String[] {PERSISTENT};
            pi.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        ServiceInfo si = new ServiceInfo();
        si.packageName = pkg;
        si.name = cls;
        si.applicationInfo = pi.applicationInfo;
        si.metaData = metaData;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pi);
        pm.addOrUpdateService(si);
        // The service is found only through this filter on the given action.
        pm.addIntentFilterForService(new ComponentName(pkg, cls), new IntentFilter(action));
    }

    private static Bundle meta(String key, int value) {
        Bundle b = new Bundle();
        b.putInt(key, value);
        return b;
    }

    private static ContentValues row(String pkg, int state) {
        ContentValues v = new ContentValues();
        v.put("packageName", pkg);
        v.put("startState", state);
        return v;
    }

    private static void idle(int seconds) {
        // Runs the main-looper tasks due within the window; idle(0) runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int binds(String pkg) {
        return starts(pkg, BIND);
    }

    private int starts(String pkg, String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // Counts starts matching both the action and the package.
            n += action.equals(i.getAction()) && pkg.equals(i.getComponent().getPackageName()) ? 1 : 0;
        }
        return n;
    }

    private int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static String lastPublished() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OplusCommonConfig");
        // Returns the message of the last entry under the tag; if nothing was logged, logs.get(-1)
        // throws.
        return logs.get(logs.size() - 1).msg;
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which this catch does not take, so a call that goes
            // through fails the test.
            fail();
        } catch (SecurityException expected) {
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Reads the declared field by reflection, so private static singletons can be reset.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
