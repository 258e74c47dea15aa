/*
 * Writes a critical-log config into the data directory with a chosen version and a node to write,
 * then checks whether AdditionalConfigRomUpdater applies it at boot phase 500, on an update
 * broadcast, or on a direct load. Applying it shows in the node file's contents, the charge
 * power-off property and a log line.
 */
package com.coloros.exsystemservice.additional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The critical-log config: the data copy, when its version is newer, is applied on each load and update. */
@RunWith(RobolectricTestRunner.class)
public class AdditionalConfigRomUpdaterTest {
    /**
     * Relative paths, so both files land under the working directory of the run.
     */
    private static final File DATA_CONFIG = new File("data/oppo/log/rus_critical/criticallog_config.xml");
    private static final File NODE = new File("target/critical-node");

    /** Each test is a new process: the helper is made anew and registers with this run's application. */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(AdditionalConfigRomUpdater.class, "instance", null);
    }

    @After
    public void tearDown() {
        DATA_CONFIG.delete();
        NODE.delete();
    }

    /**
     * Builds the config with the given version, chg_pwroff false and one Node whose value is
     * written to the node file.
     */
    private static void writeDataConfig(int version, String nodeValue) throws Exception {
        DATA_CONFIG.getParentFile().mkdirs();
        Files.write(DATA_CONFIG.toPath(), ("<criticallog_config>\n<version>" + version + "</version>\n"
                + "<chg_pwroff>false</chg_pwroff>\n<Node path=\"" + NODE.getPath() + "\" value=\"" + nodeValue
                + "\"/>\n</criticallog_config>\n").getBytes());
    }

    @Test
    public void newerConfigIsAppliedAtSystemReady() throws Exception {
        // With version 20990101, boot phase 500 writes "on" to the node, sets the property to "0"
        // from chg_pwroff false and logs onConfigUpdate.
        writeDataConfig(20990101, "on");
        new OppoAdditionalService(RuntimeEnvironment.getApplication()).onBootPhase(500);
        assertEquals("on", new String(Files.readAllBytes(NODE.toPath())));
        assertEquals("0", SystemProperties.get("persist.sys.chgpwroff"));
        assertTrue(ShadowLog.getLogsForTag("CriticalConfigUpdater").stream().anyMatch(l -> l.msg.equals("onConfigUpdate")));
    }

    /**
     * Sends the update broadcast listing one config name and idles the main looper so the
     * registered receiver runs.
     */
    private static void broadcastUpdateOf(String config) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(List.of(config))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerConfigIsAppliedOnTheUpdateBroadcastNamingIt() throws Exception {
        // The service starts before the config is written; a broadcast naming another config
        // leaves the node untouched, and only the criticallog_config name applies it.
        new OppoAdditionalService(RuntimeEnvironment.getApplication()).onBootPhase(500);
        writeDataConfig(20990101, "on");
        broadcastUpdateOf("sys_appmanager_config");
        assertFalse(NODE.exists());
        broadcastUpdateOf("criticallog_config");
        assertEquals("on", new String(Files.readAllBytes(NODE.toPath())));
    }

    @Test
    public void olderConfigIsRefused() throws Exception {
        // Version 1 is refused on a direct load, so the node is never written.
        writeDataConfig(1, "old");
        AdditionalConfigRomUpdater.getInstance(RuntimeEnvironment.getApplication()).loadConfig();
        assertFalse(NODE.exists());
    }
}
