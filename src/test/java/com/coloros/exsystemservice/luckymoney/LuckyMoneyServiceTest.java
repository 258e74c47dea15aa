/*
 * Runs the lucky-money service through ILMServiceManager over its published luckymoney binder and
 * watches its effects in ShadowLog. Boost requests show up as OplusResourceManager lines and DCS
 * reports as OplusStatistics lines. Dump arguments change state: -d and -D disable and enable
 * boosts, debug and hash take 0 or 1, and anything else prints the help text. State is read back
 * through getSwitchInfo, getModeData and getModeEnableInfo, while network callbacks and screen
 * broadcasts feed the Wi-Fi and screen flags.
 */
package com.coloros.exsystemservice.luckymoney;

import static com.coloros.exsystemservice.InProcessBinders.call;
import static com.coloros.exsystemservice.InProcessBinders.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;

import com.android.internal.app.ILMServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The lucky-money service after the app starts, through transactions on its published binder. */
@RunWith(RobolectricTestRunner.class)
public class LuckyMoneyServiceTest {
    private Application app;
    private IBinder binder;
    private ILMServiceManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Dump needs DUMP; granting it here lets the dump helper change state, and one test
        // revokes it again.
        shadowOf(app).grantPermissions("android.permission.DUMP");
        binder = ServiceManager.getService("luckymoney");
        lm = ILMServiceManager.Stub.asInterface(remote(binder));
    }

    /**
     * Runs the binder's dump into a temp file and returns what it wrote; the stream is closed
     * before reading so the output is complete.
     */
    private String dump(String... args) throws Exception {
        File file = File.createTempFile("lmdump", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            binder.dump(out.getFD(), args);
        }
        String text = new String(Files.readAllBytes(file.toPath()));
        file.delete();
        return text;
    }

    /**
     * Counts OplusResourceManager lines, one per boost request passed on.
     */
    private int ormsActions() {
        return ShadowLog.getLogsForTag("OplusResourceManager").size();
    }

    @Test
    public void boostAsksOrmsOnlyWhileEnabled() throws Exception {
        assertTrue(lm.isInitialized());
        assertTrue(lm.enableBoost(100, 10100, 3000, 1));
        // One enabled boost gives exactly one request, with its 3000 ms timeout passed through.
        assertEquals(1, ormsActions());
        assertTrue(ShadowLog.getLogsForTag("OplusResourceManager").get(0).msg.contains("action=ORMS_ACTION_LUCKY_MONEY timeout=3000"));

        // After -d, enableBoost returns false and sends nothing.
        assertTrue(dump("-d").contains("enabled=false"));
        assertFalse(lm.enableBoost(100, 10100, 3000, 1));
        assertEquals(1, ormsActions());
        assertFalse(lm.getSwitchInfo().getBoolean("enabled"));

        // -D switches boosts back on, so the next one is sent again.
        dump("-D");
        assertTrue(lm.enableBoost(100, 10100, 3000, 1));
        assertEquals(2, ormsActions());
    }

    @Test
    public void mobileBoostIsOffAndOtherInterfaceTokensAreRefused() throws Exception {
        assertFalse(lm.enableMobileBoost());
        // A transaction with a foreign interface token, carrying the same ints as enableBoost, is
        // refused with SecurityException before any boost is requested.
        assertThrows(SecurityException.class, () -> call(remote(binder), "android.os.IOther", IBinder.FIRST_CALL_TRANSACTION + 2, 100, 10100, 3000, 1));
        assertEquals(0, ormsActions());
    }

    @Test
    public void queriesAnswerFromState() throws Exception {
        // The first request for user 0, version 800 stores mode 2 for that version.
        assertEquals(2, lm.getModeData(0, 800, 2).getInt("mode"));
        // the mode stays for that version, and is given anew when the version changes
        assertEquals(2, lm.getModeData(0, 800, 5).getInt("mode"));
        // Enable info reports the stored mode for version 800 and -1 for a version not seen yet;
        // asking with 801 then stores 5.
        assertEquals(2, lm.getModeEnableInfo(0, 800).getInt("mode"));
        assertEquals(-1, lm.getModeEnableInfo(0, 801).getInt("mode"));
        assertEquals(5, lm.getModeData(0, 801, 5).getInt("mode"));
        assertTrue(lm.getLuckyMoneyInfo(0).contains("versionCode=801,mode=5"));

        assertFalse(lm.getSwitchInfo().getBoolean("hash"));
        // dump hash 1 sets the hash switch, seen both in switch info and in enable info.
        dump("hash", "1");
        assertTrue(lm.getSwitchInfo().getBoolean("hash"));
        assertTrue(lm.getModeEnableInfo(0, 801).getBoolean("hash"));
    }

    @Test
    public void writeDcsReportsThroughStatistics() throws Exception {
        Bundle data = new Bundle();
        data.putString("DETECT_RETURN", "found");
        data.putString("SPEND_TIME", "42");
        // Each bundle entry shows up as key=value in the statistics message after the 2016101 id
        // and the LuckyMoney tag.
        lm.writeDCS(data);
        String msg = ShadowLog.getLogsForTag("OplusStatistics").get(0).msg;
        assertTrue(msg, msg.startsWith("2016101 LuckyMoney"));
        assertTrue(msg, msg.contains("DETECT_RETURN=found") && msg.contains("SPEND_TIME=42"));
    }

    @Test
    public void screenAndWifiChangesReachController() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Each registered network callback is told a network became available, which the service
        // reads as Wi-Fi connected.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertTrue(lm.getSwitchInfo().getBoolean("wifiConnected"));
        // A boost while Wi-Fi is up also turns Wi-Fi power saving off; the 60000 ms timeout means
        // the flag is still set when the screen goes off.
        assertTrue(lm.enableBoost(100, 10100, 60000, 1));
        assertTrue(lm.getSwitchInfo().getBoolean("wifiPowerSaveOff"));

        // The screen-off broadcast is delivered once the main looper idles and clears both
        // screenOn and the power-save override.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Bundle info = lm.getSwitchInfo();
        assertFalse(info.getBoolean("screenOn"));
        assertFalse(info.getBoolean("wifiPowerSaveOff"));
    }

    @Test
    public void dumpSwitchesDebugAndPrintsState() throws Exception {
        // debug is static and shared across tests, so finally puts it back to true.
        try {
            dump("debug", "0");
            assertFalse(lm.inDebugMode());
            dump("debug", "1");
            assertTrue(lm.inDebugMode());
        } finally {
            LuckyMoneyService.debug = true;
        }
        lm.enableBoost(1, 2, 100, 3);
        // Dump with no arguments prints the state, here counting the one boost made.
        assertTrue(dump().contains("boosts=1"));
    }

    @Test
    public void dumpRejectsBadArgumentsAndCallersWithoutPermission() throws Exception {
        // An unknown flag prints the help text.
        assertTrue(dump("-x").contains("Invalid argument! Get detail help as bellow: -d disable -D enable"));
        // An unknown key with a value is rejected too, and no state is printed.
        String out = dump("foo", "1");
        assertTrue(out.contains("Invalid argument!"));
        assertFalse(out.contains("LuckyMoney state"));

        // Without DUMP, dump prints only Permission Denial and -d leaves boosts enabled.
        shadowOf(app).denyPermissions("android.permission.DUMP");
        out = dump("-d");
        assertTrue(out.startsWith("Permission Denial"));
        assertTrue(lm.getSwitchInfo().getBoolean("enabled"));
    }
}
