/*
 * Calls the app-data service by raw transaction codes on the binder registered as
 * oppo_app_data_service, building each parcel by hand with the service's interface token. An
 * AppDataManagerDaemon registered as AppDataService receives the file requests. setUp installs the
 * backup app under its uid, makes it the caller, and writes the service's last-checked uid and
 * time so its caller check counts as passed. Each test then checks its results in the temporary
 * folder: renames, ownership and mode, tar packing with exclusions, and backup and restore of a
 * package's data folder. The last test covers refusals for other callers and for bad paths.
 */
package com.coloros.exsystemservice.appdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.AppDataManagerDaemon;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The app-data service through its published binder, with the daemon stand-in doing the file work. */
@RunWith(RobolectricTestRunner.class)
public class OppoAppDataServiceTest {
    private static final int BACKUP_UID = 10100;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path dir;

    private static PackageInfo info(String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        return info;
    }

    private static void install(PackageInfo info) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        install(info("com.coloros.backuprestore", BACKUP_UID));
        ShadowBinder.setCallingUid(BACKUP_UID);
        ServiceManager.addService("AppDataService", new AppDataManagerDaemon());
        // Resolving to the real path makes the paths the service returns, which the listing test
        // compares as strings, match those built here.
        dir = tmp.getRoot().toPath().toRealPath();
        // The backup app's own certificate is not to be had here: its check counts as just passed.
        Object binder = ServiceManager.getService("oppo_app_data_service");
        // The registered binder is an inner class of the service, so its synthetic this$0 field
        // leads to the OppoAppDataService instance.
        Object service = field(binder.getClass(), "this$0").get(binder);
        field(OppoAppDataService.class, "lastCheckedUid").setInt(service, BACKUP_UID);
        field(OppoAppDataService.class, "lastCheckTime").setLong(service, SystemClock.elapsedRealtime());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls the service; ints and booleans go as ints, null and String[] as string arrays, the rest as strings. */
    private static Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.coloros.exsystemservice.appdata.IOppoAppDataService");
        for (Object arg : args) {
            if (arg instanceof Integer || arg instanceof Boolean) {
                // Booleans go as 1 or 0 ints, the way AIDL writes them.
                data.writeInt(arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : (Integer) arg);
            } else if (arg == null || arg instanceof String[]) {
                // A null argument is cast to String[], so writeStringArray writes a null array,
                // which the service reads as no exclusions.
                data.writeStringArray((String[]) arg);
            } else {
                data.writeString(arg.toString());
            }
        }
        // transact returning false would fail here. readException rethrows any exception the
        // service wrote, and leaves the reply positioned at the result.
        assertTrue(ServiceManager.getService("oppo_app_data_service").transact(code, data, reply, 0));
        reply.readException();
        return reply;
    }

    private static int callInt(int code, Object... args) throws Exception {
        return call(code, args).readInt();
    }

    private Path write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    public void startAndStopDaemonLink() throws Exception {
        Path file = write("keep.txt", "x");
        assertEquals(0, callInt(9));
        assertEquals("1", SystemProperties.get("oppo.appdataservice.status"));
        assertEquals(1, callInt(8));
        assertEquals("0", SystemProperties.get("oppo.appdataservice.status"));
        // Once the link is stopped, the request with code 10 returns -1 and the file is still
        // there.
        assertEquals(-1, callInt(10, file));
        assertTrue(Files.exists(file));
    }

    @Test
    public void openFileAndListFolder() throws Exception {
        Path file = write("a.txt", "hello");
        Files.createDirectories(dir.resolve("sub"));
        // Robolectric's Parcel cannot hand a received descriptor on once more: the app's own
        // interface gives it as the service received it from the daemon.
        AppDataService service = (AppDataService) ServiceManager.getService("oppo_app_data_service")
                .queryLocalInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
        try (ParcelFileDescriptor fd = service.openFile(file.toString());
                FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Code 2 returns a FileWrapper list, file first and then the folder, each with the type
        // value the service assigns; the file's size is 5, the bytes of "hello".
        List<FileWrapper> list = call(2, dir).createTypedArrayList(FileWrapper.CREATOR);
        assertEquals(2, list.size());
        assertEquals(file.toString(), list.get(0).getPath());
        assertEquals(8, list.get(0).getType());
        assertEquals(5, list.get(0).getSize());
        assertEquals(dir.resolve("sub").toString(), list.get(1).getPath());
        assertEquals(4, list.get(1).getType());
    }

    @Test
    public void renameDeleteAndSetPermissions() throws Exception {
        Path source = write("old.txt", "data");
        Path target = dir.resolve("new.txt");
        // Arguments go target first, then source, so old.txt is moved to new.txt.
        assertEquals(0, callInt(3, target, source));
        assertEquals("data", read(target));
        assertFalse(Files.exists(source));

        // Owner 1234, group 1235 and octal mode 0640. The 07777 mask drops the file-type bits from
        // unix:mode before comparing.
        assertEquals(0, callInt(11, target, 1234, 1235, 0640));
        assertEquals(1234, Files.getAttribute(target, "unix:uid"));
        assertEquals(1235, Files.getAttribute(target, "unix:gid"));
        assertEquals(0640, (Integer) Files.getAttribute(target, "unix:mode") & 07777);

        Path model = write("model.txt", "");
        Files.setAttribute(model, "unix:mode", 0751);
        // Code 12 applies the model file's mode 0751 to the target together with the given owner
        // 2001.
        assertEquals(0, callInt(12, target, model, 2001, 2002));
        assertEquals(2001, Files.getAttribute(target, "unix:uid"));
        assertEquals(0751, (Integer) Files.getAttribute(target, "unix:mode") & 07777);

        write("folder/inner/f.txt", "x");
        // Code 10 removes a folder together with its nested contents.
        assertEquals(0, callInt(10, dir.resolve("folder")));
        assertFalse(Files.exists(dir.resolve("folder")));
    }

    @Test
    public void packAndUnpackFolder() throws Exception {
        Path src = dir.resolve("src");
        write("src/a.txt", "alpha");
        write("src/sub/b.txt", "beta");
        write("src/sub/skip.log", "log");
        for (boolean gzip : new boolean[] {true, false}) {
            Path archive = dir.resolve("out-" + gzip + ".tar");
            Path dest = Files.createDirectories(dir.resolve("dest-" + gzip));
            // Each round packs src with gzip on and then off, excluding *.log, then unpacks with
            // no exclusions into its own dest folder.
            assertEquals(0, callInt(6, src, archive, gzip, new String[] {"*.log"}));
            assertEquals(0, callInt(7, archive, dest, gzip, null));
            // Unpacking recreates the absolute source path under dest, so the leading slash is
            // dropped before resolving: /tmp/x/src becomes dest-true/tmp/x/src.
            Path unpacked = dest.resolve(src.toString().substring(1));
            assertEquals("alpha", read(unpacked.resolve("a.txt")));
            assertEquals("beta", read(unpacked.resolve("sub/b.txt")));
            assertFalse(Files.exists(unpacked.resolve("sub/skip.log")));
        }
    }

    @Test
    public void backUpAndRestoreAppData() throws Exception {
        Path note = write("data/com.example.notes/files/note.txt", "v1");
        PackageInfo notes = info("com.example.notes", 10200);
        notes.applicationInfo.dataDir = dir.resolve("data/com.example.notes").toString();
        install(notes);
        Path backups = Files.createDirectories(dir.resolve("backups"));
        // Code 4 backs up the data folder from the installed dataDir into backups. Code 5 restores
        // it, so the note returns to v1 and the file created after the backup is gone.
        assertEquals(0, callInt(4, "com.example.notes", backups));
        write("data/com.example.notes/files/note.txt", "v2");
        Path later = write("data/com.example.notes/later.txt", "new");
        assertEquals(0, callInt(5, "com.example.notes", backups));
        assertEquals("v1", read(note));
        assertFalse(Files.exists(later));
    }

    @Test
    public void untrustedCallersAndUnsafePathsAreRefused() throws Exception {
        Path file = write("a.txt", "hello");
        install(info("com.example.other", 10300));
        ShadowBinder.setCallingUid(10300);
        // An installed app whose uid is not the backup app's gets -1 from code 9 and a null list
        // from code 2.
        assertEquals(-1, callInt(9));
        assertEquals(0, callInt(1, file));
        assertNull(call(2, dir).createTypedArrayList(FileWrapper.CREATOR));

        PackageInfo cloud = info("com.heytap.cloud", 10400);
        cloud.signingInfo = new SigningInfo();
        // The cloud package carries a three-byte signature; with it, the uid is refused with -1.
        shadowOf(cloud.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        install(cloud);
        ShadowBinder.setCallingUid(10400);
        assertEquals(-1, callInt(10, file));
        // The backup package name installed again under uid 10500, with that same signature, is
        // refused too. The cached check names uid 10100, so the name alone does not pass.
        PackageInfo backup = info("com.coloros.backuprestore", 10500);
        backup.signingInfo = cloud.signingInfo;
        install(backup);
        ShadowBinder.setCallingUid(10500);
        assertEquals(-1, callInt(10, file));
        assertTrue(Files.exists(file));

        ShadowBinder.setCallingUid(BACKUP_UID);
        Path archive = dir.resolve("out.tar");
        // Each of these is refused with -1: a source with ';', a relative source, an exclusion
        // with '$(' and a destination with a space. The folder still holds only a.txt, so none of
        // them made an archive or a folder.
        assertEquals(-1, callInt(6, dir + ";touch", archive, false, null));
        assertEquals(-1, callInt(6, "target/classes", archive, false, null));
        assertEquals(-1, callInt(6, dir, archive, false, new String[] {"$(id)"}));
        assertEquals(-1, callInt(7, archive, "/tmp/dest dir", false, null));
        assertArrayEquals(new String[] {"a.txt"}, dir.toFile().list());
    }
}
