/*
 * Bridges usage-record storage and file transfer to a vendor HAL service, reached entirely through
 * reflection on the ITransmessge interface class. Every public method first calls connectService,
 * which caches the HAL proxy in the shared static halService; a death recipient clears that cache
 * when the service dies, so the next call reconnects. The two usage-record methods also require a
 * root, system or system-app caller. exportFile and importFile are built on the lower-level calls:
 * export reads a HAL file in fixed chunks into a local file, and import maps a local file and
 * appends it to a HAL file chunk by chunk.
 */
package com.coloros.exsystemservice.usage;

import android.app.ActivityThread;
import android.os.Binder;
import android.os.IHwBinder;
import android.os.Process;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.util.Slog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class TransmessgeBridge {
    /**
     * One recipient instance is shared by every connection attempt and passed to linkToDeath each
     * time a new proxy is obtained.
     */
    private static HalDeathRecipient deathRecipient = new HalDeathRecipient();
    /**
     * Cached HAL proxy shared by all methods; null means "not connected", which makes the next
     * connectService call look the service up again.
     */
    private static Object halService = null;
    /**
     * Read once when the class loads, so changing the property later has no effect on logDebug and
     * logInfo until the process restarts.
     */
    private static final boolean debugEnabled = SystemProperties.getBoolean("persist.sys.usage.debug", false);

    /**
     * Only job is to drop the cached proxy when the HAL process dies, turning the next bridge call
     * into a fresh lookup rather than a call on a dead binder.
     */
    private static class HalDeathRecipient implements IHwBinder.DeathRecipient {
        HalDeathRecipient() {
        }

        @Override
        public void serviceDied(long cookie) {
            Log.e("TransmessgeManager", "serviceDied! cookie = " + cookie);
            TransmessgeBridge.halService = null;
        }
    }

    /**
     * Does nothing while a proxy is cached; otherwise looks up the interface class by name,
     * obtains the service and registers the death recipient, leaving halService null on any
     * failure.
     */
    private static void connectService() {
        if (halService == null) {
            try {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                // getService is static, so the class object passed as receiver is ignored by
                // reflection; the call may return null, in which case no death link is made.
                halService = transmessageClazz.getMethod("getService", new Class[0]).invoke(transmessageClazz, new Object[0]);
                if (halService != null) {
                    // The cookie is fixed at 0, so serviceDied cannot tell connections apart; it
                    // clears whichever proxy is cached.
                    transmessageClazz.getMethod("linkToDeath", new Class[]{IHwBinder.DeathRecipient.class, Long.TYPE}).invoke(halService, new Object[]{deathRecipient, Integer.valueOf(0)});
                }
            } catch (Exception e) {
                Log.e("TransmessgeManager", "achieve hal service failed");
                e.printStackTrace();
                // Also reached when getService succeeded but linkToDeath threw, so a proxy without
                // a death link is never kept and the next call retries from scratch.
                halService = null;
            }
        }
    }

    /**
     * Returns the HAL's Boolean result, or false when the caller fails the system check, the
     * service is unreachable, the HAL returns null or reflection throws.
     */
    public static boolean saveUsageRecords(int userId, String destFile, String contentList, boolean isMergeWithSameParam) {
        // The caller check reads Binder's calling uid, so it is only meaningful while handling an
        // incoming binder call.
        if (!isSystemCaller()) {
            return false;
        }
        connectService();
        try {
            if (halService != null) {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                // Parameter types must match the HAL method signature exactly (int, String,
                // String, boolean), or getMethod throws and the method returns false.
                Object result = transmessageClazz.getMethod("saveOplusUsageRecords", new Class[]{Integer.TYPE, String.class, String.class, Boolean.TYPE}).invoke(halService, new Object[]{Integer.valueOf(userId), destFile, contentList, Boolean.valueOf(isMergeWithSameParam)});
                if (result != null) {
                    logDebug("result :" + result);
                    return ((Boolean) result).booleanValue();
                }
                logDebug("invoke method failed");
                return false;
            }
        } catch (Exception e) {
            Log.e("TransmessgeManager", "nativeWriteFile exception caught " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null for a non-system caller, an unreachable service, a null HAL result or any
     * exception; callers cannot tell these cases apart.
     */
    public static String readUsageRecords(int userId, String destFile) {
        if (!isSystemCaller()) {
            return null;
        }
        connectService();
        try {
            if (halService != null) {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                Method method = transmessageClazz.getMethod("readOplusUsageRecords", new Class[]{Integer.TYPE, String.class});
                logDebug("path:" + destFile);
                Object result = method.invoke(halService, new Object[]{Integer.valueOf(userId), destFile});
                if (result != null) {
                    logDebug("achieve UsageRecords success");
                    // The HAL returns a list of bytes; it is flattened to an array and then turned
                    // into a string by UsageUtils.bytesToCString.
                    return UsageUtils.bytesToCString(UsageUtils.toByteArray((ArrayList) result));
                }
            }
        } catch (Exception e) {
            Log.e("TransmessgeManager", "nativeReadOplusUsageRecords exception caught " + e.getMessage());
        }
        return null;
    }

    /**
     * No caller check here, unlike the usage-record methods; returns the HAL's Integer result,
     * with -1 on every failure path, which importFile treats as a stop signal.
     */
    public static int saveOplusFile(int uid, String fileName, int offset, boolean append, int length, byte[] byteBuff) {
        connectService();
        try {
            if (halService != null) {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                // The byte array is converted to a list because the HAL method takes an ArrayList;
                // length travels as a separate argument alongside the whole buffer.
                Object result = transmessageClazz.getMethod("saveOplusFile", new Class[]{Integer.TYPE, String.class, Integer.TYPE, Boolean.TYPE, Integer.TYPE, ArrayList.class}).invoke(halService, new Object[]{Integer.valueOf(uid), fileName, Integer.valueOf(offset), Boolean.valueOf(append), Integer.valueOf(length), UsageUtils.toByteList(byteBuff)});
                if (result != null) {
                    logDebug("result :" + result);
                    return ((Integer) result).intValue();
                }
                logDebug("invoke method failed");
                return -1;
            }
        } catch (Exception e) {
            Log.e("TransmessgeManager", "nativeSaveOplusFile exception caught: ");
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads length bytes starting at offset from a HAL-side file; a null return means failure and
     * makes exportFile abort its copy.
     */
    public static byte[] readOplusFile(String fileName, int offset, int length) {
        connectService();
        try {
            if (halService != null) {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                Object result = transmessageClazz.getMethod("readOplusFile", new Class[]{String.class, Integer.TYPE, Integer.TYPE}).invoke(halService, new Object[]{fileName, Integer.valueOf(offset), Integer.valueOf(length)});
                if (result != null) {
                    logDebug("achieve Oplus File content success");
                    return UsageUtils.toByteArray((ArrayList) result);
                }
                return null;
            }
            // Reached only when connectService left no proxy; falls through to the final null
            // return.
            Log.d("TransmessgeManager", "nativeReadOplusFile access sTransmessge failed");
        } catch (Exception e) {
            Log.e("TransmessgeManager", "nativeReadOplusFile exception caught " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns -1 both when the HAL reports no size and on any failure, which exportFile reads as
     * "source does not exist".
     */
    public static int getFileSize(String path) {
        connectService();
        try {
            if (halService != null) {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                Object result = transmessageClazz.getMethod("getFileSize", new Class[]{String.class}).invoke(halService, new Object[]{path});
                if (result != null) {
                    return ((Integer) result).intValue();
                }
            }
        } catch (Exception e) {
            Log.e("TransmessgeManager", "nativeGetFileSize exception caught " + e.getMessage());
        }
        return -1;
    }

    /**
     * Returns the HAL's raw list of file names as bytes, with no decoding; null on any failure.
     */
    public static byte[] getFileListName(String fileName) {
        connectService();
        try {
            if (halService != null) {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                Object result = transmessageClazz.getMethod("achieveFileListName", new Class[]{String.class}).invoke(halService, new Object[]{fileName});
                if (result != null) {
                    logDebug("achieve FileListName success");
                    return UsageUtils.toByteArray((ArrayList) result);
                }
                return null;
            }
            Log.d("TransmessgeManager", "nativeAchieveFileListName access sTransmessge failed");
        } catch (Exception e) {
            Log.e("TransmessgeManager", "nativeAchieveFileListName exception caught " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns false on failure; also used by importFile to clear the target before appending and
     * by exportFile to remove the source.
     */
    public static boolean deleteFile(String fileName) {
        connectService();
        try {
            if (halService != null) {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                Object result = transmessageClazz.getMethod("deleteFile", new Class[]{String.class}).invoke(halService, new Object[]{fileName});
                if (result != null) {
                    logDebug("delete success");
                    return ((Boolean) result).booleanValue();
                }
            }
        } catch (Exception e) {
            Log.e("TransmessgeManager", "nativeDeleteFile exception caught " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the HAL's Boolean result, or false if the service is unavailable or the call throws.
     */
    public static boolean makeDir(String path) {
        connectService();
        try {
            if (halService != null) {
                Class transmessageClazz = Class.forName("vendor.oplus.hardware.transmessage.V1_0.ITransmessge");
                Object result = transmessageClazz.getMethod("makeDir", new Class[]{String.class}).invoke(halService, new Object[]{path});
                if (result != null) {
                    return ((Boolean) result).booleanValue();
                }
            }
        } catch (Exception e) {
            Log.e("TransmessgeManager", "nativeMakeDir exception caught " + e.getMessage());
        }
        return false;
    }

    /**
     * Thin wrapper over getFileSize that adds a debug log line.
     */
    public static int queryFileSize(String filePath) {
        logDebug("get file size of:" + filePath);
        return getFileSize(filePath);
    }

    /**
     * Copies a HAL-side file to a local path and returns true only if every chunk was read and
     * written and, when deleteSource is set, the HAL delete also succeeded.
     */
    public static boolean exportFile(String sourcePath, String targetPath, boolean deleteSource) {
        if (sourcePath == null || targetPath == null || sourcePath.isEmpty() || targetPath.isEmpty()) {
            Log.d("TransmessgeManager", "invalid args");
            return false;
        }
        int fileSize = queryFileSize(sourcePath);
        // A size of 0 passes this check, yielding an empty local file and true.
        if (fileSize == -1) {
            Log.d("TransmessgeManager", "sourcePath:" + sourcePath + " not exist");
            return false;
        }
        boolean result = false;
        boolean dirsCreated = false;
        File targetFile = new File(targetPath);
        // A failed mkdirs is only logged; createNewFile then throws and the method returns false.
        if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
            dirsCreated = targetFile.getParentFile().mkdirs();
            if (!dirsCreated) {
                Log.i("TransmessgeManager", "mkdir targetPath failed");
            }
        }
        // Removing an existing file lets createNewFile return true; if targetPath is a directory
        // it is kept, createNewFile returns false and the result is false.
        if (targetFile.exists() && targetFile.isFile()) {
            targetFile.delete();
        }
        boolean fileCreated;
        try {
            fileCreated = targetFile.createNewFile();
        } catch (IOException exception) {
            Log.d("TransmessgeManager", "create " + targetPath + " file filed");
            exception.printStackTrace();
            return false;
        }
        if (fileCreated) {
            FileOutputStream oStream = null;
            try {
                oStream = new FileOutputStream(new File(targetPath));
                // Copy from the HAL in chunks of 786432 bytes, then the remainder.
                int blockCount = fileSize / 786432;
                // Example: fileSize 2,000,000 gives blockCount 2 and lastLength 427,136, so reads
                // happen at offsets 0 and 786432, then 427,136 bytes at offset 1,572,864.
                int lastLength = fileSize % 786432;
                boolean isError = false;
                for (int i = 0; i < blockCount; i++) {
                    byte[] writeBuff = readOplusFile(sourcePath, i * 786432, 786432);
                    // On a null chunk the loop stops; bytes already written stay in the partly
                    // filled target file.
                    if (writeBuff == null) {
                        Log.d("TransmessgeManager", "nativeReadOplusFile error happened");
                        isError = true;
                        break;
                    }
                    oStream.write(writeBuff);
                }
                // When the size is an exact multiple of the chunk size, lastLength is 0 and the
                // else branch decides the result from isError alone.
                if (!isError && lastLength > 0) {
                    byte[] writeBuff = readOplusFile(sourcePath, fileSize - lastLength, lastLength);
                    if (writeBuff != null) {
                        oStream.write(writeBuff);
                        result = true;
                    } else {
                        Log.d("TransmessgeManager", "nativeReadOplusFile error happened at end");
                        result = false;
                    }
                } else {
                    result = !isError;
                }
            } catch (IOException exception) {
                // A write IOException leaves result false, which also skips the source deletion
                // below.
                exception.printStackTrace();
            } finally {
                if (oStream != null) {
                    try {
                        oStream.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        } else {
            result = false;
        }
        // The source is deleted only after a complete copy, and the return value becomes the
        // delete outcome.
        if (result && deleteSource) {
            logInfo("delete the resource file");
            result = deleteFile(sourcePath);
        }
        return result;
    }

    /**
     * Appends a local file to a HAL-side file in chunks of at most 786432 bytes and returns the
     * total byte count the HAL reported as written, 0 for an empty or unreadable source.
     */
    public static int importFile(String sourcePath, String targetPath, boolean deleteSource) {
        if (sourcePath == null || targetPath == null || sourcePath.isEmpty() || targetPath.isEmpty()) {
            Log.d("TransmessgeManager", "invalid args");
            return -1;
        }
        // The target is deleted first because every chunk is saved with append set, which would
        // otherwise add to an existing file.
        deleteFile(targetPath);
        FileChannel inChannel = null;
        MappedByteBuffer inMappedBuf = null;
        long fileSize = -1;
        long saveSize = 0;
        try {
            File sourceFile = new File(sourcePath);
            // A missing source throws here; the catch leaves saveSize 0, so the method returns 0
            // and never deletes the source.
            inChannel = new RandomAccessFile(sourceFile, "r").getChannel();
            if (inChannel != null) {
                fileSize = inChannel.size();
                inMappedBuf = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
            }
            logDebug("deleteSource: " + deleteSource + ", fileLength = " + fileSize);
            // The early return still runs the finally block, so the channel is closed.
            if (fileSize < 1) {
                Log.d("TransmessgeManager", "sourcePath: " + sourcePath + " not exist or empty, no need to save");
                return 0;
            }
            int offset = 0;
            byte[] bytes = new byte[786432];
            while (offset < fileSize) {
                long remaining = fileSize - offset;
                // Example: fileSize 100 gives bytesToWrite 100, blocks 3 and mod 4, so 96 bytes
                // are copied by the unrolled loop and 4 by the tail loop.
                int bytesToWrite = remaining < 786432 ? (int) remaining : 786432;
                int mod = bytesToWrite % 32;
                int blocks = bytesToWrite / 32;
                int i = 0;
                int next;
                // Copy 32 bytes per iteration, then the remaining bytes one by one.
                while (blocks > 0) {
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    next = i + 1;
                    bytes[i] = inMappedBuf.get(offset + i);
                    i = next + 1;
                    bytes[next] = inMappedBuf.get(offset + next);
                    // Each pass copies 16 pairs, so i grows by exactly 32 per block and ends at
                    // blocks * 32 when the tail loop starts.
                    blocks--;
                }
                // The bound on i keeps the index inside the buffer; mod is always below 32, so the
                // copied total equals bytesToWrite.
                while (mod > 0 && i < 786432) {
                    bytes[i] = inMappedBuf.get(offset + i);
                    i++;
                    mod--;
                }
                // On a short last chunk, buffer slots past bytesToWrite still hold the previous
                // chunk's bytes; length carries bytesToWrite to the HAL.
                int written = saveOplusFile(1, targetPath, 0, true, bytesToWrite, bytes);
                if (written == -1) {
                    Log.e("TransmessgeManager", "Error happened, please check the permission log");
                    break;
                }
                // saveSize sums the HAL's reported counts, not bytesToWrite, so a short write
                // shows up as a size mismatch below.
                saveSize += (long) written;
                // offset always advances by the full chunk size, so after the last, shorter chunk
                // it passes fileSize and the loop ends.
                offset += 786432;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        logInfo("saveSize = " + saveSize);
        // Deleting the local source requires the reported total to equal the source size, so any
        // break or short write keeps the source.
        if (saveSize == fileSize && deleteSource) {
            try {
                Files.delete(Paths.get(sourcePath, new String[0]));
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // The long total is narrowed to int for the return value.
        return (int) saveSize;
    }

    /**
     * True when the calling uid's app id is root or system, or when UsageUtils classifies the uid
     * as a system app; the full uid, not the app id, goes to that last check.
     */
    private static boolean isSystemCaller() {
        int uid = Binder.getCallingUid();
        logDebug("isSystemApp system app, uid =" + UserHandle.getAppId(uid));
        return UserHandle.getAppId(uid) == Process.ROOT_UID || Process.SYSTEM_UID == UserHandle.getAppId(uid)
                || new UsageUtils(ActivityThread.currentApplication()).isSystemAppUid(uid);
    }

    /**
     * Debug and info logging both go through the system log only when the property read at class
     * load was true.
     */
    private static void logDebug(String msg) {
        if (debugEnabled) {
            Slog.d("TransmessgeManager", msg);
        }
    }

    private static void logInfo(String msg) {
        if (debugEnabled) {
            Slog.i("TransmessgeManager", msg);
        }
    }
}
