/*
 * Drives the background-stream quick-settings tile under Robolectric: each test fakes the top task
 * and its package, starts the tile service, taps it and checks the tile state, the ongoing cast
 * notification, toasts, and the session and display state kept in static fields of
 * BackgroundStreamMirageManager. Those statics and the tile's last-tap time outlive a single tap,
 * so setUp resets them and taps in quick succession go through allowNextClick. Toasts, statistics
 * logs and config writes that happen off the main thread are awaited by polling while idling the
 * main looper.
 */
package com.coloros.backgroundstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.service.quicksettings.Tile;

import androidx.appcompat.app.AlertDialog;

import com.coloros.exsystemservice.R;
import com.oplus.backgroundstream.BackgroundStreamConfigManager;
import com.oplus.backgroundstream.OplusBackgroudStreamRUSConfig;
import com.oplus.dcs.DcsStatisticsReceiver;
import com.oppo.statistics.upload.EventSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The background-stream tile, its cast notification and stop receiver, and the tile gate. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStreamTest {
    private static final String PLAYER = "com.google.android.youtube"; // in the shipped allow list
    /**
     * Windowing modes as set on the task's window configuration: 1 is Android's fullscreen mode
     * and 3 its split-screen-primary mode.
     */
    private static final int FULLSCREEN = 1;
    private static final int SPLIT_PRIMARY = 3;

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // Each test starts with no session (-1), display state 0 and a first tap that is not
        // dropped.
        BackgroundStreamMirageManager.sessionId = -1;
        BackgroundStreamMirageManager.displayState = 0;
        allowNextClick();
    }

    /** Ends a cast left running and waits for its exit toast, which comes from another thread. */
    @After
    public void tearDown() throws Exception {
        // Only display state 1 needs quitting; the toast count is taken first so the wait looks
        // for a new toast.
        if (BackgroundStreamMirageManager.displayState == 1) {
            int shown = ShadowToast.shownToastCount();
            BackgroundStreamMirageManager.getInstance().quitBackgroundStream();
            await(() -> ShadowToast.shownToastCount() > shown);
        }
    }

    @Test
    public void firstTapConfirmsThenCastsAndTileShowsTheApp() {
        showTopApp(PLAYER, "Player", FULLSCREEN);
        OplusBackgroundStreamTileService tile = startTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // Without a saved confirmation the first tap only opens a dialog whose positive button
        // starts disabled, and no session is made.
        tile.onClick();
        idleMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(-1, BackgroundStreamMirageManager.sessionId);

        // Advancing the main looper three seconds lets the confirm click take effect and start a
        // session with a positive id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        assertTrue(BackgroundStreamMirageManager.sessionId > 0);

        // Listening again makes the tile show the active state and the app label as subtitle.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Player", tile.getQsTile().getSubtitle());
        // The cast notification uses id 1, is ongoing and is titled with the app label.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.bgs_notification_content_title, "Player"),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void tapOnActiveTileOrOnNotificationStopsCastAndReportsExit() throws Exception {
        // Registered so the exit statistics event is received and logged under the receiver's tag,
        // which the test then searches.
        app.registerReceiver(new DcsStatisticsReceiver(), new IntentFilter(EventSender.ACTION_RECORD));
        skipConfirmDialog();
        showTopApp(PLAYER, "Player", FULLSCREEN);
        OplusBackgroundStreamTileService tile = startTile();
        // With the dialog skipped, one tap casts at once.
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // A tap on the active tile stops the cast: the tile goes inactive and the notification
        // goes at once, while the exit toast and an exit event naming the package follow
        // asynchronously.
        allowNextClick();
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertNull(shadowOf(notifications).getNotification(1));
        await(() -> ShadowToast.shownToastCount() == 1);
        await(() -> ShadowLog.getLogsForTag(DcsStatisticsReceiver.TAG).stream().anyMatch(
                log -> log.msg.contains("20225 20225004 background_stream_exit")
                        && log.msg.contains("\"app_package\":\"" + PLAYER + "\"")));

        // A fresh cast is then stopped from its notification's content intent instead, leaving
        // display state 2 and a second exit toast.
        allowNextClick();
        tile.onClick();
        shadowOf(notifications).getNotification(1).contentIntent.send();
        idleMain();
        assertEquals(2, BackgroundStreamMirageManager.displayState);
        assertNull(shadowOf(notifications).getNotification(1));
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.bgs_quit_background_stream_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsupportedAppLauncherAndSplitScreenGetTheirToastAndNoCast() throws Exception {
        // The home intent resolves to this launcher package, so it is the one treated as the home
        // screen.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(homeIntent, home);
        skipConfirmDialog();
        // Notes is not in the allow list, so the tap gives the not-supported toast with its label.
        showTopApp("com.example.notes", "Notes", FULLSCREEN);
        OplusBackgroundStreamTileService tile = startTile();

        tile.onClick();
        assertEquals(app.getString(R.string.bgs_not_support_app, "Notes"), ShadowToast.getTextOfLatestToast());

        showTopApp("com.example.launcher", "Home", FULLSCREEN);
        allowNextClick();
        tile.onClick();
        assertEquals(app.getString(R.string.bgs_not_support_interface), ShadowToast.getTextOfLatestToast());

        // The split-screen toast is awaited rather than read straight away.
        showTopApp(PLAYER, "Player", SPLIT_PRIMARY);
        allowNextClick();
        tile.onClick();
        String splitScreen = app.getString(R.string.bgs_not_support_Split_Screen);
        await(() -> splitScreen.equals(ShadowToast.getTextOfLatestToast()));

        // None of the three taps started a session or turned the tile on.
        assertEquals(-1, BackgroundStreamMirageManager.sessionId);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void exitAfterASplitScreenCheckClearsTheNotificationAndToastThreadsEnd() throws Exception {
        skipConfirmDialog();
        showTopApp(PLAYER, "Player", FULLSCREEN);
        startTile().onClick();
        // The playing app now sits in split screen, which isAppSupported rejects while the cast is
        // still running.
        showTopApp(PLAYER, "Player", SPLIT_PRIMARY);
        assertFalse(BackgroundStreamMirageManager.getInstance().isAppSupported());

        BackgroundStreamMirageManager.getInstance().quitBackgroundStream();
        assertNull(shadowOf(notifications).getNotification(1));
        // Two toasts are awaited, then the looper is advanced two seconds; after that no thread
        // may still run code of a nested or anonymous class of BackgroundStreamMirageManager,
        // whose names carry the dollar sign.
        await(() -> ShadowToast.shownToastCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
                frame -> frame.getClassName().startsWith(BackgroundStreamMirageManager.class.getName() + "$")));
    }

    @Test
    public void allowListComesFromTheSavedConfig() throws Exception {
        // Saving a version-2 config with the switch on and the radio package in its list replaces
        // the allow list; the file is written off the main thread, so it is polled.
        OplusBackgroudStreamRUSConfig config = new OplusBackgroudStreamRUSConfig();
        config.setVersion(2);
        config.setBgStreamSwitch(true);
        config.getPkgList().add("com.example.radio");
        BackgroundStreamConfigManager.getInstance().setConfig(config);
        await(() -> savedConfigHas("com.example.radio"));
        skipConfirmDialog();

        // The player from the shipped list is now refused and no session starts.
        showTopApp(PLAYER, "Player", FULLSCREEN);
        OplusBackgroundStreamTileService tile = startTile();
        tile.onClick();
        assertEquals(-1, BackgroundStreamMirageManager.sessionId);

        // The radio package from the saved list casts.
        showTopApp("com.example.radio", "Radio", FULLSCREEN);
        allowNextClick();
        tile.onClick();
        assertTrue(BackgroundStreamMirageManager.sessionId > 0);
    }

    @Test
    public void aTapWithinASecondOfTheLastIsDropped() throws Exception {
        showTopApp("com.example.notes", "Notes", FULLSCREEN);
        OplusBackgroundStreamTileService tile = startTile();
        // A tap 900 ms after the last is dropped, so no toast; at 1000 ms it goes through and the
        // unsupported-app toast appears.
        setLastClickTime(System.currentTimeMillis() - 900);
        tile.onClick();
        assertEquals(0, ShadowToast.shownToastCount());
        setLastClickTime(System.currentTimeMillis() - 1000);
        tile.onClick();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void tileIsEnabledOnlyWhenFeatureSwitchAndMirageAgree() throws Exception {
        ComponentName component = new ComponentName(app, OplusBackgroundStreamTileService.class);
        PackageManager pm = app.getPackageManager();
        BackgroundStreamController controller = BackgroundStreamController.getInstance();
        // the app has started without the feature
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
        // The config file has not been written yet either.
        assertFalse(configFile().exists());

        // The system feature alone leaves the tile disabled; the mirage property must also be
        // true.
        shadowOf(pm).setSystemFeature("oplus.software.background_stream_tileservice_enabled", true);
        controller.enableTileService(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));

        SystemProperties.set("persist.sys.oplus.mirage_bgs", "true");
        controller.enableTileService(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(component));
        // Enabling the tile writes the config file off the main thread, and the written XML lists
        // the shipped player package.
        await(() -> configFile().length() > 0);
        String written = new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("<item>" + PLAYER + "</item>"));

        // Every true value in the file is flipped to false; the tile is then disabled again and
        // the file is left exactly as edited.
        String switchedOff = written.replace(">true<", ">false<");
        Files.write(configFile().toPath(), switchedOff.getBytes(StandardCharsets.UTF_8));
        controller.enableTileService(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
        assertEquals(switchedOff, new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8));
        // Clears the property so it is not left set for other tests.
        SystemProperties.set("persist.sys.oplus.mirage_bgs", "");
    }

    /**
     * Listening once brings the tile in line with the current top app before any tap.
     */
    private OplusBackgroundStreamTileService startTile() {
        OplusBackgroundStreamTileService tile = Robolectric.setupService(OplusBackgroundStreamTileService.class);
        tile.onStartListening();
        return tile;
    }

    /**
     * Installs the package with a label and makes it the only, visible running task with its top
     * activity in the given windowing mode; each call replaces the task list.
     */
    private void showTopApp(String pkg, String label, int windowingMode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        task.isVisible = true;
        task.configuration.windowConfiguration.setWindowingMode(windowingMode);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /**
     * Storing a confirmation time of 1 in this preference makes later taps skip the dialog.
     */
    private void skipConfirmDialog() {
        app.getSharedPreferences("preferences_bgs", 0).edit().putInt("dialog_verify_time_key", 1).commit();
    }

    /** The config file is created empty before it is written, so wait for its content. */
    private boolean savedConfigHas(String pkg) {
        try {
            return new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8).contains(pkg);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private File configFile() {
        return new File(app.getDataDir(), "app_config/sys_background_stream_config.xml");
    }

    /** The tile drops taps less than a second apart; tests tap faster than that. */
    private static void allowNextClick() throws Exception {
        setLastClickTime(0);
    }

    /**
     * lastClickTime is a static field of the tile service, hence the null target.
     */
    private static void setLastClickTime(long time) throws Exception {
        Field last = OplusBackgroundStreamTileService.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, time);
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
     * work posted there runs; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleMain();
        }
        assertTrue(condition.getAsBoolean());
    }
}
