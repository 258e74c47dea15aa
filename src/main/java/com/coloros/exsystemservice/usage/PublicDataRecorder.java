/*
 * Exposes file operations to a caller by logging each request and passing it to inherited
 * DataRecorder helpers, with copyToStore and copyFromStore wrapping import and export. copyDir
 * walks a source tree breadth-first, creates the mirrored target directories through
 * ensureParentDir, then imports each file through copyToStore. restoreFiles reads a '#'-separated
 * name list for a source directory and exports each listed name through copyFromStore, skipping
 * any name with a ".." segment.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class PublicDataRecorder extends DataRecorder {

    public PublicDataRecorder(Context context) {
        super(context);
    }

    public int queryFileSize(String filepath) {
        logDebug("get file size of:" + filepath);
        return getFileSize(filepath);
    }

    public boolean ensureParentDir(String parent) {
        logDebug("fileParentPath:" + parent);
        return makeDir(parent);
    }

    public int writeData(int uid, String filepath, int offset, boolean append, int length, byte[] data) {
        logDebug("write data to file:" + filepath + ", append:" + append + ", offset:" + offset);
        return saveOplusFile(uid, filepath, offset, append, length, data);
    }

    public byte[] readData(String filepath, int offset, int length) {
        logDebug("get data to file:" + filepath + ", startPosition:" + offset + ", length:" + length);
        return readOplusFile(filepath, offset, length);
    }

    public boolean copyFromStore(String srcFile, String targetFile, boolean deleteSource) {
        return exportFile(srcFile, targetFile, deleteSource);
    }

    public int copyToStore(String srcFile, String targetFile, boolean deleteSource) {
        return importFile(srcFile, targetFile, deleteSource);
    }

    /**
     * Returns false when the source is missing, is not a directory, or has no top-level entries.
     * Otherwise it returns true only if every file found imports without a -1 result, so a tree
     * holding only subdirectories gives true. A failure to create a directory is logged but does
     * not change the result.
     */
    public boolean copyDir(String sourceDir, String targetDir, boolean deleteSource) {
        String sourcePath;
        String targetPath;
        // Trailing slashes are stripped from both roots so that joining them with "/" plus a name
        // never doubles a separator.
        if (targetDir.endsWith("/")) {
            targetPath = targetDir.substring(0, targetDir.length() - 1);
        } else {
            targetPath = targetDir;
        }
        if (sourceDir.endsWith("/")) {
            sourcePath = sourceDir.substring(0, sourceDir.length() - 1);
        } else {
            sourcePath = sourceDir;
        }
        // cutPos is the length of the source root; cutting each nested absolute path at this point
        // leaves its relative suffix. For example, root "/a/b" and file "/a/b/c/d.txt" give
        // "/c/d.txt", which is copied to targetPath + "/c/d.txt".
        int cutPos = sourcePath.length();
        File dir = new File(sourcePath);
        int fileNum = 0;
        int folderNum = 0;
        if (!dir.exists() || !dir.isDirectory()) {
            logInfo("sourceDir:" + sourcePath + "not exists or not directory");
            return false;
        } else {
            LinkedList<File> dirQueueSon = new LinkedList<>();
            LinkedList<String> dirQueueSonDir = new LinkedList<>();
            LinkedHashMap<String, String> fileListHashMap = new LinkedHashMap<String, String>();
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                logInfo("empty dir");
                return false;
            } else {
                // The target root is queued first and subdirectories follow in breadth-first
                // order, so each parent directory is created before its children.
                dirQueueSonDir.add(targetPath);
                for (File son : files) {
                    String absPath = "/" + son.getName();
                    if (son.isDirectory()) {
                        dirQueueSon.add(son);
                        dirQueueSonDir.add(targetPath + absPath);
                        folderNum += 1;
                    } else {
                        fileListHashMap.put(sourcePath + absPath, targetPath + absPath);
                        fileNum += 1;
                    }
                }
                // Each dequeued directory has its children sorted into files and subdirectories.
                // Empty subdirectories are still created, because they were queued for creation
                // when they were found.
                while (!dirQueueSon.isEmpty()) {
                    File[] array = dirQueueSon.removeFirst().listFiles();
                    if (array == null || array.length == 0) {
                        logInfo("empty dir");
                    } else {

                        for (File son : array) {
                            String absPath2 = son.getAbsolutePath().substring(cutPos);

                            if (son.isDirectory()) {
                                dirQueueSon.add(son);
                                dirQueueSonDir.add(targetPath + absPath2);
                                folderNum += 1;
                            } else {
                                fileListHashMap.put(son.getAbsolutePath(), targetPath + absPath2);
                                fileNum += 1;
                            }
                        }
                    }
                } // while end
                logDebug("fileNum:" + fileNum + ", folderNum:" + folderNum + ", fileListHashMap.size:" +  fileListHashMap.size());
                int copiedCount = 0;
                while (!dirQueueSonDir.isEmpty()) {
                    String target = dirQueueSonDir.removeFirst();
                    if (!ensureParentDir(target)) {
                        Log.d("PublicDataRecorder", "error happened when make dir");
                    }
                }

                // Files are imported in the order they were found, after all target directories
                // have been made.
                for (Map.Entry<String, String> entry: fileListHashMap.entrySet()) {
                    int ret = copyToStore(entry.getKey(), entry.getValue(), deleteSource);
                    if (ret != -1) {
                        copiedCount += 1;
                    }
                }

                logDebug("success number:" + copiedCount);
                return copiedCount == fileNum;
            } //if end
        }
    } //method end

    /**
     * Returns false when no name list is available. Otherwise it returns true only if every listed
     * name exports, so skipped names count as failures.
     */
    public boolean restoreFiles(String sourceDir, String targetDir, boolean deleteSource) {
        if (targetDir.endsWith("/")) {
            targetDir = targetDir.substring(0, targetDir.length() - 1);
        }
        if (sourceDir.endsWith("/")) {
            sourceDir = sourceDir.substring(0, sourceDir.length() - 1);
        }

        logDebug("targetDir:" + targetDir + ", sourceDir:" + sourceDir);

        byte[] fname = getFileListName(sourceDir);
        if (fname == null || fname.length == 0) {
            return false;
        }

        // The list bytes are decoded with the platform default charset and split on '#'. Each name
        // is appended directly to the slash-stripped directories, so a name such as "/x.dat" maps
        // to sourceDir + "/x.dat".
        String[] array = new String(fname).split("#");
        int copiedCount = 0;

        if (array == null || array.length < 1) {
            logDebug("achieve file name failed");
            return false;
        } else { // if end else begin
            for (String name : array) {
                if (!isNameWithinDir(name)) {
                    logDebug("skip file name:" + name);
                    continue;
                }
                if (copyFromStore(sourceDir + name, targetDir + name, deleteSource)) {
                    copiedCount += 1;
                }
            }

            logDebug("file number:" + array.length + ", count:" + copiedCount);
            return copiedCount == array.length;
        }
    }

    public boolean removeFile(String filepath) {
        return deleteFile(filepath);
    }

    /**
     * Rejects a name if any segment, split on '/' or '\', is exactly "..". For example "/a/../b"
     * gives the segments "", "a", "..", "b" and fails, while "a..b" passes.
     */
    private static boolean isNameWithinDir(String name) {
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }
}
