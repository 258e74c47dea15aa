/*
 * Checks that FeatureSupport reads its flags from a Settings.Global key and from the
 * ro.crypto.type system property under Robolectric.
 */
package com.coloros.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureSupportTest {

    @Test
    public void featuresReadFromSettingsAndProperties() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the CTA key to 1 turns on the CTA check, while the CU test check stays false.
        Settings.Global.putInt(app.getContentResolver(),
                "com.oppo.oppopowermonitor.support_cta_version", 1);
        assertTrue(FeatureSupport.isCtaVersion(app));
        assertFalse(FeatureSupport.isCuTestVersion(app));

        // Only the value "file" counts as file-based encryption; "block" does not.
        SystemProperties.set("ro.crypto.type", "file");
        assertTrue(FeatureSupport.isFileEncryptionType());
        SystemProperties.set("ro.crypto.type", "block");
        assertFalse(FeatureSupport.isFileEncryptionType());
    }
}
