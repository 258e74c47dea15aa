/*
 * Base for the usage recorders. It holds a context, a uid and the persist/ and cache/ prefixes
 * that subclasses build file names from, and it passes each file operation to a static method of
 * TransmessgeBridge. loadUsageRecords reads a whole file as text and splits it into lines.
 * saveRecords writes a list with one bridge call per non-empty line. Debug and info logging depend
 * on the persist.sys.usage.debug system property.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Slog;

import java.util.ArrayList;
import java.util.Arrays;

public class DataRecorder {
    /**
     * Read once when the class loads. logDebug and logInfo read the property again on each call,
     * so they follow later changes while this constant does not.
     */
    public static final boolean debugEnabled = SystemProperties.getBoolean("persist.sys.usage.debug", false);
    /**
     * True whenever debugging is on; otherwise it follows persist.sys.assert.panic.
     */
    public static final boolean panicEnabled = (debugEnabled ? true : SystemProperties.getBoolean("persist.sys.assert.panic", false));
    protected String cacheDir = "cache/";
    protected Context context = null;
    protected String persistDir = "persist/";
    /**
     * The uid that saveRecords writes under and that CountDataRecorder reads under.
     */
    protected int uid = 1008;

    private static boolean saveUsageRecords(int uid, String destFile, String contentList, boolean isMergeWithSameParam) {
        return TransmessgeBridge.saveUsageRecords(uid, destFile, contentList, isMergeWithSameParam);
    }

    private static String readUsageRecords(int uid, String destFile) {
        return TransmessgeBridge.readUsageRecords(uid, destFile);
    }

    public static int getFileSize(String path) {
        return TransmessgeBridge.getFileSize(path);
    }

    public static byte[] getFileListName(String fileName) {
        return TransmessgeBridge.getFileListName(fileName);
    }

    public static boolean deleteFile(String fileName) {
        return TransmessgeBridge.deleteFile(fileName);
    }

    public static int saveOplusFile(int uid, String fileName, int offset, boolean append, int length, byte[] byteBuff) {
        return TransmessgeBridge.saveOplusFile(uid, fileName, offset, append, length, byteBuff);
    }

    public static byte[] readOplusFile(String fileName, int offset, int length) {
        return TransmessgeBridge.readOplusFile(fileName, offset, length);
    }

    public static boolean exportFile(String from, String to, boolean delSrc) {
        return TransmessgeBridge.exportFile(from, to, delSrc);
    }

    public static int importFile(String from, String to, boolean delSrc) {
        return TransmessgeBridge.importFile(from, to, delSrc);
    }

    public static boolean makeDir(String path) {
        return TransmessgeBridge.makeDir(path);
    }

    public DataRecorder(Context context) {
        this.context = context;
    }

    public void logDebug(String msg) {
        if (SystemProperties.getBoolean("persist.sys.usage.debug", false)) {
            Log.d("UsageDataRecorder", msg);
        }
    }

    public void logInfo(String msg) {
        if (SystemProperties.getBoolean("persist.sys.usage.debug", false)) {
            Log.i("UsageDataRecorder", msg);
        }
    }

    /**
     * Returns null, not an empty list, when the bridge gives back null or an empty string, so
     * callers must check for null. split drops trailing empty strings, so "3\n5\n" gives ["3",
     * "5"].
     */
    protected ArrayList<String> loadUsageRecords(int uid, String destFile) {
        String data = readUsageRecords(uid, destFile);
        logDebug("data:" + data);
        if (data == null || data.isEmpty()) {
            return null;
        }
        // Copied into a new ArrayList so the caller can add or remove lines; the list from
        // Arrays.asList has a fixed size.
        return new ArrayList<>(Arrays.asList(data.split("\n")));
    }

    protected boolean saveRecords(ArrayList<String> contentList, String destFile, boolean isMergeWithSameParam, boolean enableLock) {
        logDebug("doSaveData destFile:" + destFile + ", contentList:" + contentList);
        boolean ret = false;
        boolean failed = false;
        // A null or empty list returns false without touching the file.
        if (contentList == null || contentList.size() <= 0) {
            return false;
        }
        // Each non-empty entry is written by its own bridge call, in list order, and null or empty
        // entries are skipped. A failed write does not stop the loop, so later lines are still
        // written.
        for (String content : contentList) {
            if (content != null && !content.isEmpty()) {
                ret = saveUsageRecords(this.uid, destFile, content, isMergeWithSameParam);
                if (!ret) {
                    failed = true;
                    Slog.w("UsageDataRecorder", "doSaveData failed to write.");
                }
            }
        }
        // ret holds only the last write's result and failed remembers any earlier failure, so true
        // needs every write to succeed. A list of only empty strings writes nothing and returns
        // false, because ret stays false.
        return ret && !failed;
    }
}
