/*
 * Drives repair mode through ExFunctionService's binder and a simulated boot. bind() builds the
 * service and returns its interface. startRepairMode and endRepairMode are expected to create the
 * repair user, write "create" or "delete" to the flag config, and reboot. boot() sends
 * ACTION_LOCKED_BOOT_COMPLETED and drains the main looper so the boot step runs; the tests then
 * check the current user or the user list. RepairUserShadow makes createUser give id 888.
 */
package com.calvofen.exfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;

import com.oplus.exfunction.IOplusExFunction;
import com.oplus.settings.OplusSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Repair mode: the bound service writes the flag and reboots; the boot step acts on the flag. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RepairUserShadow.class)
public class RepairModeTest {
    private static final String SECURITY = "com.oppo.permission.safe.SECURITY";
    private static final String FLAG = "repairmode/repairmode_flag.txt";
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserManager users = app.getSystemService(UserManager.class);

    private IOplusExFunction bind() {
        Intent intent = new Intent().setClassName(app, ExFunctionService.class.getName());
        // Fails early if the manifest declares no service matching the intent, before the service
        // is built.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        return IOplusExFunction.Stub.asInterface(
                Robolectric.buildService(ExFunctionService.class, intent).create().get().onBind(intent));
    }

    private int rebootCount() {
        // Counts the reboots requested through PowerManager during this test.
        return shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted();
    }

    private boolean hasUser(String name) {
        for (UserInfo user : users.getUsers()) {
            if (name.equals(user.name)) {
                return true;
            }
        }
        return false;
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idling it runs the receivers before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAndEndWriteTheFlagAndReboot() throws Exception {
        // Without this grant the calls throw SecurityException, as the refusal test expects.
        shadowOf(app).grantPermissions(SECURITY);
        IOplusExFunction repair = bind();
        assertEquals(-2, repair.startRepairMode());
        assertTrue(hasUser("维修空间"));
        assertEquals("create", OplusSettings.readConfigStringAsUser(app, FLAG, 0, 0));
        // Starting must write the flag and reboot exactly once.
        assertEquals(1, rebootCount());

        assertEquals(-2, repair.endRepairMode());
        assertEquals("delete", OplusSettings.readConfigStringAsUser(app, FLAG, 0, 0));
        // The count is cumulative, so the second reboot brings it to 2.
        assertEquals(2, rebootCount());
    }

    @Test
    public void callerWithoutSecurityPermissionIsRefused() throws Exception {
        IOplusExFunction repair = bind();
        try {
            repair.startRepairMode();
            fail();
        } catch (SecurityException expected) {
        }
        // Neither a user nor a reboot: the refusal must come before any side effect.
        assertFalse(hasUser("维修空间"));
        assertEquals(0, rebootCount());
    }

    @Test
    public void bootSwitchesToOrRemovesTheRepairUser() throws Exception {
        shadowOf(app).grantPermissions(SECURITY);
        // Each bind() builds a new service instance; the flag kept in OplusSettings is what
        // carries the state over to the boot step.
        bind().startRepairMode();
        boot();
        // With the flag at "create", the boot step switches to user 888, the id the shadow gave
        // the repair user.
        assertEquals(888, ActivityManager.getCurrentUser());

        shadowOf(users).switchUser(0);
        bind().endRepairMode();
        boot();
        // With the flag at "delete", the boot step removes the repair user.
        assertFalse(hasUser("维修空间"));
    }

    @Test
    public void bootWithoutFlagLeavesUsersAlone() {
        // A user with id 888 exists but no flag was written, so boot must neither switch to it nor
        // remove it.
        shadowOf(users).addUser(888, "repair", 0);
        boot();
        assertEquals(0, ActivityManager.getCurrentUser());
        assertTrue(hasUser("repair"));
    }
}
