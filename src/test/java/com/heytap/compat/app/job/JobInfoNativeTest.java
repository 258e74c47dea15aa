package com.heytap.compat.app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.os.Build;

import com.heytap.compat.app.job.JobInfoNative.BuilderNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JobInfoNativeTest {

    private static JobInfo.Builder builder() {
        return new JobInfo.Builder(1, new ComponentName("com.example", "com.example.Job"));
    }

    @Test
    public void extrasAreSetAndRead() throws UnSupportedApiVersionException {
        JobInfo.Builder builder = builder();
        BuilderNative.setRequiresBattIdle(builder, true, 2);
        BuilderNative.setColorJob(builder, true);
        BuilderNative.setRequiresProtectFore(builder, true, JobInfoNative.TYPE_PROTECT_FORE_NET);
        BuilderNative.setHasCpuConstraint(builder, true);
        BuilderNative.setColorExtraStr(builder, "extra");

        assertTrue(BuilderNative.getRequiresBattIdle(builder));
        assertTrue(BuilderNative.getColorJob(builder));
        assertTrue(BuilderNative.getRequiresProtectFore(builder));
        assertTrue(BuilderNative.getHasCpuConstraint(builder));
        assertEquals("extra", BuilderNative.getColorExtraStr(builder));
        BuilderNative.setRequiresProtectFore(builder, false);
        assertFalse(BuilderNative.getRequiresProtectFore(builder));
    }

    @Test
    public void olderReleasesAreRefused() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            assertThrows(UnSupportedApiVersionException.class,
                    () -> BuilderNative.setColorJob(builder(), true));
            assertThrows(UnSupportedApiVersionException.class,
                    () -> com.heytap.compat.app.usage.UsageStatsManagerNative.queryUsageStats(
                            null, 0, 0L, 1L));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
            assertThrows(UnSupportedApiVersionException.class,
                    () -> BuilderNative.getRequiresBattIdle(builder()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
