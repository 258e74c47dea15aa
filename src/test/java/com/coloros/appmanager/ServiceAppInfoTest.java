/*
 * Checks when ServiceAppInfo.shouldStart lets a service start: by its config flags, a watched
 * setting, the default-on state, enabled and forbidden status and the calling user's uid. Each
 * case changes one input at a time on an info built by the helper below.
 */
package com.coloros.appmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

/** The rules of ServiceAppInfo.shouldStart. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAppInfoTest {
    private static ServiceAppInfo info(int flags) {
        ServiceAppInfo info = new ServiceAppInfo("com.example", "bind", "com.example.S", 1);
        info.setConfigFlag(flags);
        return info;
    }

    @Test
    public void defaultAndWatchedSettingsDecideByFlags() {
        // With no flags and nothing else set the service starts; then a watched setting switched
        // off stops it until the default is turned on.
        ServiceAppInfo plain = info(0);
        assertTrue(plain.shouldStart());
        plain.setPersistentSettings(Collections.singletonMap("s", 111));
        plain.setSettingOn(false);
        assertFalse(plain.shouldStart());
        plain.updateDefaultOn(true);
        assertTrue(plain.shouldStart());

        // With flags 2|4 the watched setting alone does not start it, but default-on does even
        // with the setting off.
        ServiceAppInfo defaultOnly = info(2 | 4);
        defaultOnly.setPersistentSettings(Collections.singletonMap("s", 111));
        assertFalse(defaultOnly.shouldStart());
        defaultOnly.updateDefaultOn(true);
        defaultOnly.setSettingOn(false);
        assertTrue(defaultOnly.shouldStart());

        // Flag 4 without 2: default-on is not enough.
        ServiceAppInfo settingsOnly = info(4);
        settingsOnly.updateDefaultOn(true);
        assertFalse(settingsOnly.shouldStart());
    }

    @Test
    public void disabledForbiddenAndSecondaryUsersOfSystemOnlyServicesDoNotStart() {
        ServiceAppInfo disabled = info(0);
        disabled.setEnabled(false);
        assertFalse(disabled.shouldStart());
        ServiceAppInfo forbidden = info(0);
        forbidden.setForbidden(true);
        assertFalse(forbidden.shouldStart());

        ServiceAppInfo systemOnly = info(8);
        assertTrue(systemOnly.shouldStart());
        // Android gives each user 100000 uids, so this is the first app uid of user 10; the flag-8
        // service then refuses while a flag-0 one still starts.
        ShadowProcess.setUid(10 * 100000 + Process.FIRST_APPLICATION_UID);
        assertFalse(systemOnly.shouldStart());
        assertTrue(info(0).shouldStart());
    }
}
