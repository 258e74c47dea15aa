// Stand-in for the vendor HAL vendor.oplus.hardware.transmessage@1.0: keeps files under a root folder named by system property "transmessage.root" (default target/transmessage).
package vendor.oplus.hardware.transmessage.V1_0;

import android.os.IHwBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

public class ITransmessge {
    public static ITransmessge getService() {
        return new ITransmessge();
    }

    /** The store runs in this process and does not die, so there is nothing to watch. */
    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        return true;
    }

    /** Adds one line to the file when merging, else the line replaces the file's content. */
    public boolean saveOplusUsageRecords(int uid, String path, String content, boolean merge) {
        File file = file(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, merge)) {
            out.write((content + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public ArrayList<Byte> readOplusUsageRecords(int uid, String path) {
        return readOplusFile(path, 0, Integer.MAX_VALUE);
    }

    /** Writes the first length bytes of data at offset, or at the end when appending; returns the count written. */
    public int saveOplusFile(int uid, String path, int offset, boolean append, int length, ArrayList<Byte> data) {
        if (data == null) {
            return -1;
        }
        File file = file(path);
        file.getParentFile().mkdirs();
        int count = Math.min(length, data.size());
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = data.get(i);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(append ? raf.length() : offset);
            raf.write(bytes);
            return count;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Up to length bytes from offset; empty when the file is missing or ends before offset. */
    public ArrayList<Byte> readOplusFile(String path, int offset, int length) {
        ArrayList<Byte> result = new ArrayList<>();
        File file = file(path);
        if (!file.isFile()) {
            return result;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long count = Math.max(0, Math.min(length, raf.length() - offset));
            byte[] bytes = new byte[(int) count];
            raf.seek(offset);
            raf.readFully(bytes);
            for (byte b : bytes) {
                result.add(b);
            }
        } catch (IOException e) {
            result.clear();
        }
        return result;
    }

    public int getFileSize(String path) {
        File file = file(path);
        return file.isFile() ? (int) file.length() : -1;
    }

    /** Paths of the files under the folder, each beginning with "/", joined by "#". */
    public ArrayList<Byte> achieveFileListName(String dir) {
        StringBuilder names = new StringBuilder();
        File root = file(dir);
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.filter(Files::isRegularFile).forEach(p -> names
                    .append(names.length() == 0 ? "" : "#").append("/").append(root.toPath().relativize(p)));
        } catch (IOException e) {
            // a missing folder lists nothing
        }
        ArrayList<Byte> result = new ArrayList<>();
        for (byte b : names.toString().getBytes(StandardCharsets.UTF_8)) {
            result.add(b);
        }
        return result;
    }

    public boolean deleteFile(String path) {
        return file(path).delete();
    }

    public boolean makeDir(String path) {
        File dir = file(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    private static File file(String path) {
        return new File(System.getProperty("transmessage.root", "target/transmessage"), path);
    }
}
