/*
 * Checks that EngineerDciHelper's static RF calls go through to the IEngineer HAL and hand its
 * results back, reading each call from the line logged under the IEngineer tag. With the HAL
 * marked as not running, each helper tested must return its failure value by type instead of
 * throwing: -1, false, -1L or -1.0.
 */
package com.coloros.exsystemservice.engineer.dci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import vendor.oplus.hardware.engineer.V1_0.IEngineer;

/** RF test calls reach the engineer HAL; the project HAL answers the engineering version. */
@RunWith(RobolectricTestRunner.class)
public class EngineerDciHelperTest {
    /**
     * Returns the message of the newest IEngineer log entry, or null when none was logged; the
     * loop overwrites on each item so the last one wins.
     */
    private static String lastHalCall() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IEngineer")) {
            last = item.msg;
        }
        return last;
    }

    @Test
    public void rfCallsReachTheHal() {
        // The logged text shows the arguments reached the HAL in order and unchanged, long values
        // included.
        assertEquals(0, EngineerDciHelper.dciLteSetTxOn(3, 5, 1300, 19300, 23, true, 0, 0, 50));
        assertEquals("dciLteSetTxOn[3, 5, 1300, 19300, 23, true, 0, 0, 50]", lastHalCall());
        assertEquals(0, EngineerDciHelper.dciNr5gGetTxAdc(78, 30, 636666L, 636000L, 20, 1));
        assertEquals("dciNr5gGetTxAdc[78, 30, 636666, 636000, 20, 1]", lastHalCall());
        assertTrue(EngineerDciHelper.dciConfigGsmTimingData(1, 0, new int[] {1}, new int[] {2}, new int[] {3}));
        assertEquals(0, EngineerDciHelper.getEngVersion());
    }

    @Test
    public void missingHalGivesSentinels() {
        // Running is restored in finally so later tests in the same JVM see the HAL up again.
        IEngineer.setRunning(false);
        try {
            assertEquals(-1, EngineerDciHelper.dciInit(1));
            assertFalse(EngineerDciHelper.dciDeinit(1));
            assertEquals(-1L, EngineerDciHelper.dciGetSupportBand(1));
            assertEquals(-1.0, EngineerDciHelper.dciGetEM5GParams(0), 0);
        } finally {
            IEngineer.setRunning(true);
        }
    }
}
