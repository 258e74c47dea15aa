/*
 * Tests the long-screenshot prerequisite check and the caller-description helpers, installing fake
 * packages through Robolectric's shadow package manager. The dependency test builds state step by
 * step: nothing installed, then a disabled screenshot app next to an enabled platform, then the
 * screenshot app enabled, then a disabled older platform package that turns the answer false
 * again. The caller test checks the PID/UID string for the app's own process, and how a UID with
 * several packages is reduced to one name, the UID's shared name, or a comma-joined list.
 */
package com.coloros.exsystemservice.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The long-screenshot checks: the apps it depends on, and who is calling. */
@RunWith(RobolectricTestRunner.class)
public class LongshotChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installing the same package name again replaces its info, which is how the test later
     * switches the screenshot app from disabled to enabled.
     */
    private void install(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void dependenciesNeedScreenshotAppAndAnAppPlatform() {
        // With no packages installed the check is false.
        assertFalse(ScreenshotDependencyUtil.isMatchedAllDependencies(app));
        install("com.coloros.screenshot", false);
        install("com.oplus.appplatform", true);
        // An enabled platform is not enough while the screenshot app itself is disabled.
        assertFalse(ScreenshotDependencyUtil.isMatchedAllDependencies(app));
        install("com.coloros.screenshot", true);
        assertTrue(ScreenshotDependencyUtil.isMatchedAllDependencies(app));
        // A disabled old platform package is an answer: the renamed one is not looked at.
        install("com.heytap.appplatform", false);
        assertFalse(ScreenshotDependencyUtil.isMatchedAllDependencies(app));
    }

    @Test
    public void callerInfoNamesProcessAndPackages() {
        String self = app.getPackageName();
        // Both the process and the package resolve to the app's own package name here, giving a
        // string like " : [PID=123:pkg][UID=10001:pkg]".
        assertEquals(" : [PID=" + Process.myPid() + ":" + self + "][UID=" + Process.myUid() + ":" + self + "]",
                ProcessInfoUtils.formatCallerInfo(app));

        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setPackagesForUid(1000, "android", "com.android.systemui", "com.android.settings");
        shadowOf(pm).setNameForUid(1000, "android.uid.system:1000");
        // UID 1000 is shared by three packages; the hint "systemui" picks com.android.systemui out
        // of them.
        assertEquals("com.android.systemui", ProcessInfoUtils.getCallerPackageName(pm, 1000, "systemui"));
        // Without a hint the UID's own name is returned instead of any package.
        assertEquals("android.uid.system:1000", ProcessInfoUtils.getCallerPackageName(pm, 1000, null));
        shadowOf(pm).setPackagesForUid(10050, "com.example.a", "com.example.b");
        // For UID 10050 the hint "b" does not narrow the list, though only one name ends in b; all
        // packages are joined by commas in order.
        assertEquals("com.example.a,com.example.b", ProcessInfoUtils.getCallerPackageName(pm, 10050, "b"));
    }
}
