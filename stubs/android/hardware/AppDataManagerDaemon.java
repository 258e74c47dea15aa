// Stand-in for the maker's native app-data daemon (a root daemon that the platform registers as
// "AppDataService", token android.hardware.IAppDataManager): does the file work on this machine.
package android.hardware;

import android.app.ActivityThread;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class AppDataManagerDaemon extends Binder {
    private static final String DESCRIPTOR = "android.hardware.IAppDataManager";
    private static final int TYPE_DIR = 4;
    private static final int TYPE_FILE = 8;
    private volatile boolean stopped;

    /** A stopped daemon has exited: its binder is dead. */
    @Override
    public boolean isBinderAlive() {
        return !stopped;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 10) {
            return super.onTransact(code, data, reply, flags);
        }
        if (stopped) {
            throw new DeadObjectException();
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 1:
                openFile(data.readString(), reply);
                return true;
            case 2:
                listFolder(data.readString(), reply);
                return true;
            case 3:
                // The daemon exits: the caller's call ends on a dead object.
                stopped = true;
                throw new DeadObjectException();
            case 4:
                replyStatus(reply, runCommand(data.readString()));
                return true;
            case 5:
                replyStatus(reply, backup(data.readString(), data.readString()));
                return true;
            case 6:
                replyStatus(reply, restore(data.readString(), data.readString()));
                return true;
            case 7:
                String target = data.readString();
                replyStatus(reply, rename(data.readString(), target));
                return true;
            case 8:
                reply.writeInt(delete(Paths.get(data.readString())));
                return true;
            case 9:
                reply.writeInt(setOwnerAndMode(data.readString(), data.readInt(), data.readInt(), data.readInt()));
                return true;
            default:
                String which = data.readString();
                String modePath = data.readString();
                reply.writeInt(setOwnerAndModeOf(which, modePath, data.readInt(), data.readInt()));
                return true;
        }
    }

    private static void replyStatus(Parcel reply, int result) {
        reply.writeNoException();
        reply.writeInt(result);
    }

    /**
     * Binder gives the receiver its own copy of a descriptor; in one process the receiver gets this
     * very descriptor, so the daemon keeps its handle from being collected (and closed) under it.
     */
    private static final List<ParcelFileDescriptor> HANDED_OUT = new ArrayList<>();

    private static void openFile(String path, Parcel reply) {
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            synchronized (HANDED_OUT) {
                HANDED_OUT.add(fd);
            }
            reply.writeNoException();
            reply.writeFileDescriptor(fd.getFileDescriptor());
        } catch (IOException e) {
            reply.writeException(new IllegalArgumentException("cannot open " + path + ": " + e.getMessage()));
        }
    }

    /** Each folder and plain file as type, name and size. */
    private static void listFolder(String dir, Parcel reply) {
        File[] entries = new File(dir).listFiles();
        if (entries == null) {
            return;
        }
        Arrays.sort(entries);
        for (File entry : entries) {
            if (entry.isDirectory() || entry.isFile()) {
                reply.writeString(String.valueOf(entry.isDirectory() ? TYPE_DIR : TYPE_FILE));
                reply.writeString(entry.getName());
                reply.writeLong(entry.length());
            }
        }
    }

    /**
     * Runs the command it is given (the daemon's busybox applet) and answers its exit status. The
     * daemon's tar takes options anywhere; this machine's tar applies --exclude only to the files
     * named after it, so those options move before the operands.
     */
    private static int runCommand(String command) {
        List<String> words = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        List<String> args = new ArrayList<>(words.subList(0, 1));
        List<String> operands = new ArrayList<>();
        for (int i = 1; i < words.size(); i++) {
            if (words.get(i).equals("--exclude") && i + 1 < words.size()) {
                args.add(words.get(i));
                args.add(words.get(++i));
            } else {
                operands.add(words.get(i));
            }
        }
        args.addAll(operands);
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static Path dataDir(String packageName) throws Exception {
        return Paths.get(ActivityThread.currentApplication().getPackageManager()
                .getApplicationInfo(packageName, 0).dataDir);
    }

    /** Copies the app's data folder to dstDir/packageName. */
    private static int backup(String packageName, String dstDir) {
        try {
            Path target = Paths.get(dstDir, packageName);
            delete(target);
            copyTree(dataDir(packageName), target);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Replaces the app's data folder with the copy in backupDir/packageName. */
    private static int restore(String packageName, String backupDir) {
        try {
            Path source = Paths.get(backupDir, packageName);
            Path data = dataDir(packageName);
            if (!Files.isDirectory(source)) {
                return -1;
            }
            try (Stream<Path> children = Files.list(data)) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    delete(child);
                }
            }
            copyTree(source, data);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static int rename(String source, String target) {
        try {
            Files.move(Paths.get(source), Paths.get(target));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Deletes a file or a folder with all it holds; a missing path is already deleted. */
    private static int delete(Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return 0;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static int setOwnerAndMode(String which, int uid, int gid, int mode) {
        try {
            Path path = Paths.get(which);
            Files.setAttribute(path, "unix:uid", uid);
            Files.setAttribute(path, "unix:gid", gid);
            Files.setAttribute(path, "unix:mode", mode);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Sets the owner, and the mode that modePath has. */
    private static int setOwnerAndModeOf(String which, String modePath, int uid, int gid) {
        try {
            int mode = (Integer) Files.getAttribute(Paths.get(modePath), "unix:mode") & 07777;
            return setOwnerAndMode(which, uid, gid, mode);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
