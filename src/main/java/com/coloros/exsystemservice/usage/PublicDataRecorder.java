package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class PublicDataRecorder extends UsageDataRecorder3 {

    public PublicDataRecorder(Context context) {
        super(context);
    }

    public int getFileSize2(String filepath) {
        logDebug("get file size of:" + filepath);
        return getFileSize(filepath);
    }

    public boolean ensureParentDir(String parent) {
        logDebug("fileParentPath:" + parent);
        return makeDir(parent);
    }

    public int writeData(int flag, String filepath, int type, boolean bl, int offset, byte[] data) {
        logDebug("write data to file:" + filepath + ", append:" + bl + ", offset:" + type);
        return saveOplusFile(flag, filepath, type, bl, offset, data);
    }

    public byte[] readData(String filepath, int offset, int length) {
        logDebug("get data to file:" + filepath + ", startPosition:" + offset + ", length:" + length);
        return readOplusFile(filepath, offset, length);
    }

    public boolean copyFile(String srcFile, String targetFile, boolean bl) {
        return exportFile(srcFile, targetFile, bl);
    }

    public int copyFiles(String srcFile, String targetFile, boolean bl) {
        return importFile(srcFile, targetFile, bl);
    }

    public boolean copyDir(String sourceDir, String targetDir, boolean bl) {
        String str1;
        String str2;
        if (targetDir.endsWith("/")) {
            str2 = targetDir.substring(0, targetDir.length() - 1);
        } else {
            str2 = targetDir;
        }
        if (sourceDir.endsWith("/")) {
            str1 = sourceDir.substring(0, sourceDir.length() - 1);
        } else {
            str1 = sourceDir;
        }
        int cutPos = str1.length();
        File dir = new File(str1);
        int fileNum = 0;
        int folderNum = 0;
        if (!dir.exists() || !dir.isDirectory()) {
            logInfo("sourceDir:" + str1 + "not exists or not directory");
            return false;
        } else {
            LinkedList dirQueueSon = new LinkedList<File>();
            LinkedList dirQueueSonDir = new LinkedList<String>();
            LinkedHashMap<String, String> fileListHashMap = new LinkedHashMap<String, String>();
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                logInfo("empty dir");
                return false;
            } else {
                dirQueueSonDir.add(str2);
                for (File son : files) {
                    String absPath = "/" + son.getName();
                    if (son.isDirectory()) {
                        dirQueueSon.add(son);
                        dirQueueSonDir.add(str2 + absPath);
                        folderNum += 1;
                    } else {
                        fileListHashMap.put(str1 + absPath, str2 + absPath);
                        fileNum += 1;
                    }
                }
                while (!dirQueueSon.isEmpty()) {
                    File[] array = ((File) dirQueueSon.removeFirst()).listFiles();
                    if (array == null || array.length == 0) {
                        logInfo("empty dir");
                    } else {

                        for (File son : array) {
                            String absPath2 = son.getAbsolutePath().substring(cutPos);

                            if (son.isDirectory()) {
                                dirQueueSon.add(son);
                                dirQueueSonDir.add(str2 + absPath2);
                                folderNum += 1;
                            } else {
                                fileListHashMap.put(son.getAbsolutePath(), str2 + absPath2);
                                fileNum += 1;
                            }
                        }
                    }
                } // while end
                logDebug("fileNum:" + fileNum + ", folderNum:" + folderNum + ", fileListHashMap.size:" +  fileListHashMap.size());
                int index = 0;
                while (!dirQueueSonDir.isEmpty()) {
                    String target = (String) dirQueueSonDir.removeFirst();
                    if (!ensureParentDir(target)) {
                        Log.d("PublicDataRecorder", "error happened when make dir");
                    }
                }

                for (Map.Entry<String, String> entry: fileListHashMap.entrySet()) {
                    int ret = copyFiles((String) entry.getKey(), (String) entry.getValue(), bl);
                    if (ret != -1) {
                        index += 1;
                    }
                }

                logDebug("success number:" + index);
                return index == fileNum;
            } //if end
        }
    } //method end

    public boolean restoreFiles(String sourceDir, String targetDir, boolean encrypt) {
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

        String[] array = new String(fname).split("#");
        int count1 = 0;

        if (array == null || array.length < 1) {
            logDebug("achieve file name failed");
            return false;
        } else { // if end else begin
            for (String str : array) {
                if (!isNameWithinDir(str)) {
                    logDebug("skip file name:" + str);
                    continue;
                }
                if (copyFile(sourceDir + str, targetDir + str, encrypt)) {
                    count1 += 1;
                }
            }

            logDebug("file number:" + array.length + ", count:" + count1);
            return count1 == array.length;
        }
    }

    public boolean deleteFile2(String filepath) {
        return deleteFile(filepath);
    }

    private static boolean isNameWithinDir(String name) {
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }
}
