/*
 * Tests that values stored through EngineerHidlHelper read back, and that the helper gives failure
 * values while IEngineer is switched off with setRunning(false). The first test covers engineer
 * data and info, the secrecy config taken from a file, the product-line result array, partition
 * write protection and the battery config. The second stores data, turns the HAL off, checks null,
 * false and -1, and turns it back on in a finally block so later tests find it running.
 */
package com.coloros.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import vendor.oplus.hardware.engineer.V1_0.IEngineer;

/** The engineer HAL's stored data reads back through the helper. */
@RunWith(RobolectricTestRunner.class)
public class EngineerHidlHelperTest {
    @Test
    public void writtenDataReadsBack() throws Exception {
        // The info read of id 100001 stops at the first zero byte, so "ENG", 0, "x" reads back as
        // "ENG".
        assertTrue(EngineerHidlHelper.saveEngineerData(100001, new byte[] {'E', 'N', 'G', 0, 'x'}, 5));
        assertEquals("ENG", EngineerHidlHelper.readEngineerInfo());
        // Only the given length is stored: 3 of the 4 bytes.
        assertTrue(EngineerHidlHelper.saveEngineerData(7, new byte[] {1, 2, 3, 4}, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, EngineerHidlHelper.readEngineerData(7));

        File config = File.createTempFile("secrecy", ".cfg");
        try {
            Files.write(config.toPath(), new byte[] {9, 8, 7});
            // The config is passed as a file path and its bytes are what read back.
            assertTrue(EngineerHidlHelper.saveSecrecyConfig(config.getPath()));
            assertArrayEquals(new byte[] {9, 8, 7}, EngineerHidlHelper.readSecrecyConfig());
        } finally {
            // The temporary config file is removed even when an assertion fails.
            config.delete();
        }

        assertTrue(EngineerHidlHelper.setProductLineTestResult(2, 1));
        // Setting result 1 at index 2 shows up at index 2 of the array.
        assertEquals(1, EngineerHidlHelper.getProductLineTestResult()[2]);
        assertTrue(EngineerHidlHelper.setPartitionWriteProtectState(true));
        assertTrue(EngineerHidlHelper.isPartitionWriteProtected());
        // The battery setter reports success as 0, and the config reads back under the same pair
        // of keys.
        assertEquals(0, EngineerHidlHelper.setBatteryConfig(1, 2, new byte[] {5, 6}));
        assertArrayEquals(new byte[] {5, 6}, EngineerHidlHelper.getBadBatteryConfig(1, 2));
    }

    @Test
    public void deadHalGivesSentinelsUntilItIsBack() {
        assertTrue(EngineerHidlHelper.saveEngineerData(8, new byte[] {1}, 1));
        IEngineer.setRunning(false);
        try {
            assertNull(EngineerHidlHelper.readEngineerData(8));
            assertFalse(EngineerHidlHelper.saveEngineerData(8, new byte[] {2}, 1));
            // The battery setter reports the outage as -1 rather than false.
            assertEquals(-1, EngineerHidlHelper.setBatteryConfig(1, 2, new byte[] {5}));
        } finally {
            IEngineer.setRunning(true);
        }
        // Data stored before the outage is still there afterwards.
        assertArrayEquals(new byte[] {1}, EngineerHidlHelper.readEngineerData(8));
    }
}
