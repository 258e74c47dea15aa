/*
 * Drives the "usage" binder published in ServiceManager with raw transaction codes, writing the
 * arguments into a Parcel after the interface token. setUp points the transmessage.root system
 * property at a temporary "hal" folder, which is where service paths such as "/data/f.bin" are
 * stored, and makes the caller the system UID; tearDown clears the property. The codes exercised
 * are: app-usage recording and history, the MCS connect id, writing, sizing and reading stored
 * files, importing, exporting and deleting single files, importing and restoring folder trees,
 * rejection of non-system callers, and dump options. Each test starts from an empty store because
 * the temporary folder is new per test.
 */
package com.coloros.exsystemservice.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The "usage" binder as the app publishes it, with the HAL file store under a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class UsageServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File hal;

    @Before
    public void setUp() throws Exception {
        hal = tmp.newFolder("hal");
        // Files the service writes under this root appear below hal, for example cache/apuc.dat
        // and persist/mcs.data.
        System.setProperty("transmessage.root", hal.getPath());
        // Every call passes the caller check unless a test sets another UID, as the non-system
        // test does.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    }

    @After
    public void tearDown() {
        // Cleared so the root of one test does not leak into code run later in the same JVM.
        System.clearProperty("transmessage.root");
    }

    /**
     * Arguments must be given in the order the service reads them: an Integer becomes an int, a
     * Boolean an int 1 or 0, a byte[] a length-prefixed array, and anything else a String. After
     * asserting that the code was handled, the reply is rewound and its exception header read, so
     * an exception written by the service is thrown here and the returned reply sits at the first
     * result value.
     */
    private static Parcel call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("android.os.IOplusUsageService");
        for (Object arg : args) {
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg instanceof Boolean) {
                data.writeInt((Boolean) arg ? 1 : 0);
            } else if (arg instanceof byte[]) {
                data.writeByteArray((byte[]) arg);
            } else {
                data.writeString((String) arg);
            }
        }
        IBinder binder = ServiceManager.getService("usage");
        assertTrue(binder.transact(code, data, reply, 0));
        data.recycle();
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    private static boolean callBool(int code, Object... args) throws RemoteException {
        // Any non-zero int in the reply counts as true.
        return call(code, args).readInt() != 0;
    }

    @Test
    public void appUsageCountsCallsPerDateAndKeepsHistory() throws Exception {
        // Code 10 counts calls per date taken from the time stamp; two calls on 2024-05-01 make a
        // count of 2.
        assertTrue(callBool(10, "app", "2024-05-01 10:00:00"));
        assertTrue(callBool(10, "app", "2024-05-01 11:00:00"));
        // History type 0 is still null while 2024-05-01 is the only date seen.
        assertNull(call(8, 0, 0).createStringArrayList());
        assertTrue(callBool(10, "app", "2024-05-02 09:00:00"));
        assertTrue(callBool(10, "app", "2024-05-03 09:00:00"));
        // After 05-02 and 05-03 the two earlier dates are listed with their counts; 05-03, the
        // latest date, is not listed yet.
        assertEquals(Arrays.asList("2024-05-01 : 2", "2024-05-02 : 1"), call(8, 0, 0).createStringArrayList());
        // The counts are persisted under cache/apuc.dat in the store root.
        assertTrue(new File(hal, "cache/apuc.dat").isFile());
    }

    @Test
    public void emptyContentAndUnknownHistoryTypeAreRefused() throws Exception {
        // Empty usage content is refused.
        assertFalse(callBool(10, "", "2024-05-01 10:00:00"));
        // An empty connect id is refused too.
        assertFalse(callBool(42, ""));
        // History type 2 is not a known type and gives null.
        assertNull(call(8, 2, 5).createStringArrayList());
    }

    @Test
    public void mcsConnectIdIsStoredOnlyWhenChanged() throws Exception {
        assertTrue(callBool(42, "id-1"));
        // Storing the same id a second time returns false: nothing changed.
        assertFalse(callBool(42, "id-1"));
        assertEquals("id-1", call(43).readString());
        assertTrue(callBool(42, "id-2"));
        assertEquals("id-2", call(43).readString());
        // The id is persisted under persist/mcs.data in the store root.
        assertTrue(new File(hal, "persist/mcs.data").isFile());
    }

    @Test
    public void halFileIsWrittenSizedAndReadAtOffsets() throws Exception {
        byte[] hello = "hello world".getBytes(StandardCharsets.UTF_8);
        // Code 46 returns the byte count written. Trace: "hello world" is 11 bytes.
        assertEquals(11, call(46, 1, "/data/f.bin", 0, false, 11, hello).readInt());
        // With the flag true the byte is appended, making "hello world!" of 12 bytes.
        assertEquals(1, call(46, 1, "/data/f.bin", 0, true, 1, new byte[] {'!'}).readInt());
        // With the flag false the bytes go in at the offset without truncating: "HEllo world!",
        // still 12 bytes.
        assertEquals(2, call(46, 1, "/data/f.bin", 0, false, 2, "HE".getBytes(StandardCharsets.UTF_8)).readInt());
        // Code 44 returns the stored size.
        assertEquals(12, call(44, "/data/f.bin").readInt());
        // Code 45 reads a length at an offset: 6 bytes from offset 6 are "world!".
        assertEquals("world!", new String(call(45, "/data/f.bin", 6, 6).createByteArray(), StandardCharsets.UTF_8));
        assertEquals("HEllo", new String(call(45, "/data/f.bin", 0, 5).createByteArray(), StandardCharsets.UTF_8));
        // A missing file has size -1.
        assertEquals(-1, call(44, "/data/missing.bin").readInt());
    }

    @Test
    public void fileIsImportedExportedAndDeleted() throws Exception {
        // Larger than one 786432-byte chunk, so both moves go in two parts.
        byte[] content = new byte[800_000];
        for (int i = 0; i < content.length; i++) {
            // The byte pattern shifts every 1000 bytes, so a chunk written at the wrong offset
            // would not compare equal.
            content[i] = (byte) (i * 31 + i / 1000);
        }
        File source = tmp.newFile("source.bin");
        Files.write(source.toPath(), content);
        // Code 47 imports the file and returns its length; with the flag true the source is gone
        // afterwards.
        assertEquals(content.length, call(47, source.getPath(), "/store/a.bin", true).readInt());
        assertFalse(source.exists());
        assertEquals(content.length, call(44, "/store/a.bin").readInt());

        File out = new File(tmp.getRoot(), "out/a.bin");
        // Export creates the missing out folder and writes the whole file there.
        assertTrue(callBool(48, "/store/a.bin", out.getPath(), false));
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));

        // After code 49 deletes the file, its size is -1 and an export of it fails.
        assertTrue(callBool(49, "/store/a.bin"));
        assertEquals(-1, call(44, "/store/a.bin").readInt());
        assertFalse(callBool(48, "/store/a.bin", out.getPath(), false));
    }

    @Test
    public void exportIsTrueOnlyWhenTheWholeFileArrives() throws Exception {
        // Files are placed straight into the store so export is tested on its own: one of exactly
        // one chunk and one that is empty.
        new File(hal, "store").mkdir();
        Files.write(new File(hal, "store/exact.bin").toPath(), new byte[786432]);
        Files.write(new File(hal, "store/empty.bin").toPath(), new byte[0]);
        File exact = new File(tmp.getRoot(), "exact.bin");
        // A file of exactly one chunk arrives whole and counts as success.
        assertTrue(callBool(48, "/store/exact.bin", exact.getPath(), false));
        assertEquals(786432, exact.length());
        // An empty source counts as success too.
        assertTrue(callBool(48, "/store/empty.bin", new File(tmp.getRoot(), "empty.bin").getPath(), false));
        // The new folder is made, but no file of so long a name can be created in it.
        assertFalse(callBool(48, "/store/exact.bin", tmp.getRoot() + "/new/" + "n".repeat(300), false));
    }

    @Test
    public void folderTreeIsImportedAndRestored() throws Exception {
        File dir = tmp.newFolder("tree");
        Files.write(new File(dir, "a.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.txt").toPath(), "nested".getBytes(StandardCharsets.UTF_8));
        // Code 50 copies the folder recursively, keeping the nested path: sub/b.txt holds
        // "nested", so its stored size is 6.
        assertTrue(callBool(50, dir.getPath() + "/", "/backup/tree", false));
        assertEquals(6, call(44, "/backup/tree/sub/b.txt").readInt());

        File restored = new File(tmp.getRoot(), "restored");
        // Code 51 rebuilds the tree at the target, including the sub folder.
        assertTrue(callBool(51, "/backup/tree/", restored.getPath(), false));
        assertEquals("top", new String(Files.readAllBytes(new File(restored, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("nested", new String(Files.readAllBytes(new File(restored, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        // Restoring a backup that does not exist is false.
        assertFalse(callBool(51, "/backup/none", restored.getPath(), false));
        Files.delete(new File(restored, "a.txt").toPath());
        // A folder where a.txt should be written makes the restore fail.
        assertTrue(new File(restored, "a.txt").mkdir());
        assertFalse(callBool(51, "/backup/tree/", restored.getPath(), false));
    }

    @Test
    public void onlySystemCallersReachTheRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo plain = new PackageInfo();
        plain.packageName = "com.example.plain";
        plain.applicationInfo = new ApplicationInfo();
        plain.applicationInfo.packageName = plain.packageName;
        shadowOf(app.getPackageManager()).installPackage(plain);
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, plain.packageName);
        // UID 10123 maps only to a package without the system flag, so each call below must be
        // refused.
        ShadowBinder.setCallingUid(10123);
        assertFalse(callBool(10, "app", "2024-05-01 10:00:00"));
        assertNull(call(8, 0, 0).createStringArrayList());
        assertFalse(callBool(42, "id-1"));
        // Refusals come back as false, null or -1, depending on the call's result type.
        assertEquals(-1, call(46, 1, "/data/f.bin", 0, false, 1, new byte[] {1}).readInt());
        assertEquals(-1, call(44, "/data/f.bin").readInt());
        File file = new File(hal, "f.bin");
        Files.write(file.toPath(), new byte[] {1});
        File out = new File(tmp.getRoot(), "out");
        assertEquals(-1, call(47, file.getPath(), "/g.bin", false).readInt());
        assertFalse(callBool(48, "/f.bin", out.getPath(), false));
        assertFalse(callBool(50, hal.getPath(), "/copy", false));
        assertFalse(callBool(51, "/", out.getPath(), false));
        assertFalse(callBool(49, "/f.bin"));
        // The bridge's own entry points refuse too while the calling UID is 10123.
        assertFalse(TransmessgeBridge.saveUsageRecords(1008, "/f.bin", "x", false));
        assertNull(TransmessgeBridge.readUsageRecords(1008, "/f.bin"));
        // Only the file the test wrote itself is in the store, and the export target was never
        // created, so no refused call wrote anything.
        assertArrayEquals(new String[] {"f.bin"}, hal.list());
        assertFalse(out.exists());

        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);
        // Giving the same UID a second package that carries FLAG_SYSTEM is enough for the call to
        // pass.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, plain.packageName, system.packageName);
        assertTrue(callBool(42, "id-1"));
    }

    @Test
    public void dumpNeedsPermissionAndRunsEachOption() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the DUMP permission the output is a permission denial and no option runs.
        assertTrue(dump().contains("Permission Denial"));
        shadowOf(app).grantPermissions("android.permission.DUMP");
        assertEquals("open emmcD", dump("--emmcD").trim());
        assertEquals("loadStorageDeviceInfo:true", dump("--emmc").trim());
        assertEquals("usage log all open", dump("--openAllLog").trim());
        // The --openAllLog option also sets the debug system property.
        assertEquals("true", SystemProperties.get("persist.sys.usage.debug"));
    }

    /**
     * Dumps into a new temporary file through its descriptor and returns the file's text.
     */
    private String dump(String... args) throws Exception {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            ServiceManager.getService("usage").dump(out.getFD(), args);
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
