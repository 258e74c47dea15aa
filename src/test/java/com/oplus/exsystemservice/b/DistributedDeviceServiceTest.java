package com.oplus.exsystemservice.b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PC-connect components follow the feature and the current user, at boot and on user switch. */
@RunWith(RobolectricTestRunner.class)
public class DistributedDeviceServiceTest {
    private static final String[] COMPONENTS = {
            "com.heytap.synergy.service.SynergyTileService",
            "com.heytap.synergy.ui.activity.SendFileActivity",
            "com.heytap.synergy.ui.activity.ConnectPCSettingsActivity",
    };
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertComponents(int state) {
        for (String name : COMPONENTS) {
            ComponentName component = new ComponentName("com.heytap.synergy", name);
            assertEquals(name, state, app.getPackageManager().getComponentEnabledSetting(component));
        }
    }

    private void switchUser(int userId) {
        app.getSystemService(ActivityManager.class).switchUser(userId);
    }

    @Test
    public void bootDisablesComponentsWithoutFeature() {
        assertComponents(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Test
    public void userSwitchEnablesThemOnlyForSystemUser() {
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.pcconnect.support", true);
        switchUser(0);
        assertComponents(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        shadowOf(app.getSystemService(UserManager.class)).addUser(10, "client", 0);
        switchUser(10);
        assertComponents(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Test
    public void disableFeatureWins() {
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.pcconnect.support", true);
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.heysynergy.pcconnect.disable", true);
        switchUser(0);
        assertComponents(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }
}
