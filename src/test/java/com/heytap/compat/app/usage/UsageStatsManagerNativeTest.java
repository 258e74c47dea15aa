package com.heytap.compat.app.usage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsManagerNativeTest {

    @Test
    public void queryAnswersFromThePlatformService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                        .setPackageName("com.example").setFirstTimeStamp(1000L)
                        .setLastTimeStamp(2000L).build());

        List<UsageStats> stats = UsageStatsManagerNative.queryUsageStats(app,
                UsageStatsManager.INTERVAL_DAILY, 500L, 3000L);
        assertEquals(1, stats.size());
        assertEquals("com.example", stats.get(0).getPackageName());
    }
}
