/*
 * Copies and deletes files under /data/misc/zoneinfo/ on a handler thread, for callers that hold a
 * given permission. copyFile and deleteFile check that permission on the caller's thread. They
 * then pack their paths into a Bundle and post message 0 (copy) or 1 (delete) to a handler bound
 * to the supplied Looper. handleMessage then runs copyTzDataFile or deleteTzDataFile, in the order
 * the messages were queued. The public methods report only whether the message was queued, because
 * handleMessage drops the worker's boolean result. A copied file ends up with mode 644 and its
 * parent directory with 755.
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class ZoneInfoDataFileController {
    /**
     * Set only by the constructor; when it is null, copyFile and deleteFile return false without
     * checking permissions or queuing anything.
     */
    private Context context = null;
    private Handler handler;

    public ZoneInfoDataFileController(Looper looper, Context context) {
        this.context = context;
        // The handler must exist before copyFile or deleteFile can be called, since both post to
        // it.
        initHandler(looper);
    }

    private void initHandler(Looper looper) {
        this.handler = new Handler(looper) {
            public void handleMessage(Message msg) {
                // Message codes and Bundle keys must match those written by copyFile (0,
                // "dest"/"src") and deleteFile (1, "path"); any other code is ignored.
                switch (msg.what) {
                    case 0:
                        String dest = msg.getData().getString("dest");
                        String src = msg.getData().getString("src");
                        // The copy result is discarded here, so a failed copy only shows up in the
                        // log.
                        ZoneInfoDataFileController.this.copyTzDataFile(dest, src);
                        return;
                    case 1:
                        String path = msg.getData().getString("path");
                        ZoneInfoDataFileController.this.deleteTzDataFile(path);
                        return;
                    default:
                        return;
                }
            }
        };
    }

    public boolean copyFile(String dest, String src) {
        if (this.context == null) {
            Slog.e("ZoneInfoDataFileController", "copyFile context null");
            return false;
        }
        // enforceCallingPermission throws SecurityException if the binder caller lacks the
        // permission, so nothing is queued. It has to run here, on the caller's thread, because
        // the handler thread carries no calling identity.
        this.context.enforceCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE", "copyFile");
        Message msg = this.handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("dest", dest);
        data.putString("src", src);
        msg.what = 0;
        msg.setData(data);
        // True means only that the message was queued; the copy itself has not run yet.
        return this.handler.sendMessage(msg);
    }

    public boolean deleteFile(String path) {
        if (this.context == null) {
            Slog.e("ZoneInfoDataFileController", "deleteFile context null");
            return false;
        }
        // Same permission gate as copyFile, applied before the delete is queued.
        this.context.enforceCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE", "copyFile");
        Message msg = this.handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("path", path);
        msg.what = 1;
        msg.setData(data);
        return this.handler.sendMessage(msg);
    }

    private boolean deleteTzDataFile(String path) {
        String DEFAULT_DEST_DIR = "/data/misc/zoneinfo/";
        if (TextUtils.isEmpty(path)) {
            Slog.w("ZoneInfoDataFileController", "deleteTzDataFile path is null!");
            return false;
        }
        // Only paths under the zoneinfo directory are accepted. For example,
        // "/data/misc/zoneinfo/tzdata" passes, while "/data/misc/zoneinfo/../x" (contains "..")
        // and "/data/misc/zoneinfoX" (no slash after the directory name) are rejected.
        if (path.startsWith(DEFAULT_DEST_DIR) && !path.contains("..")) {
            File targetFile = new File(path);
            // Only an existing non-directory is deleted; directories and missing paths fall
            // through to the warning and return false.
            if (targetFile.exists() && !targetFile.isDirectory()) {
                try {
                    return targetFile.delete();
                } catch (Exception e) {
                    Slog.e("ZoneInfoDataFileController", "deleteTzDataFile failed!");
                    return false;
                }
            }
            Slog.w("ZoneInfoDataFileController", "file is not exist or file is a directory!");
            return false;
        }
        Slog.w("ZoneInfoDataFileController", "delete this path is not allowed!");
        return false;
    }

    private boolean copyTzDataFile(String dest, String src) {
        String tag = "ZoneInfoDataFileController";
        if (TextUtils.isEmpty(dest) || TextUtils.isEmpty(src)) {
            Slog.w(tag, "copyTzDataFile path unavailable or input is null!");
            return false;
        } else if (dest.startsWith("/data/misc/zoneinfo/") && !dest.contains("..")) {
            File sourceFile = new File(src);
            if (!sourceFile.exists()) {
                return false;
            }
            File destFile = new File(dest);
            // Copies in 1024-byte chunks, writing only the bytes actually read. A 2500-byte source
            // is read as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            FileInputStream fileInputStream = null;
            FileOutputStream destFileOutputStream = null;
            try {
                File destParent = destFile.getParentFile();
                if (destParent == null) {
                    Log.e(tag, "copyTzDataFile getParentFile failed!");
                    return false;
                }
                // Missing parent directories are created, including any intermediate ones; if
                // creation fails, nothing is opened or written.
                if (!(destParent.exists() || destParent.mkdirs())) {
                    Slog.w(tag, "create parent path failed!");
                    return false;
                }
                try {
                    // The parent is set to 755 before the file is written, so other users can
                    // traverse it to reach the file.
                    changeFolderPermission(destParent);
                } catch (Exception e) {
                    Log.e(tag, "change current file mode error!");
                    return false;
                }
                fileInputStream = new FileInputStream(sourceFile);
                destFileOutputStream = new FileOutputStream(destFile);
                while (true) {
                    int len = fileInputStream.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    destFileOutputStream.write(buffer, 0, len);
                }
                // Flushing and then syncing forces the bytes to storage before the mode change and
                // the true result.
                destFileOutputStream.flush();
                FileUtils.sync(destFileOutputStream);
                try {
                    // The new file gets 644, so readers outside the owner can read it.
                    changeFilePermission(destFile);
                } catch (Exception e) {
                    Log.e(tag, "change tzdate file mode error!");
                    return false;
                }
                return true;
            } catch (IOException e) {
                Slog.e(tag, "write tzdata failed!" + e.getMessage());
                return false;
            } finally {
                // Streams are closed on every exit path, including rethrown errors
                if (destFileOutputStream != null) {
                    try {
                        destFileOutputStream.close();
                    } catch (IOException e) {
                        Slog.e(tag, "close destFileOutputStream error!" + e.getMessage());
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Slog.e(tag, "close fileInputStream error!" + e.getMessage());
                    }
                }
            }
        } else {
            Slog.w(tag, "copy to this path is not allowed!");
            return false;
        }
    }

    /**
     * Sets rwxr-xr-x (755). Failures are logged rather than thrown, so the copy carries on with
     * the directory's existing mode.
     */
    private void changeFolderPermission(File file) {
        Set<PosixFilePermission> perms = new HashSet();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_EXECUTE);
        perms.add(PosixFilePermission.OTHERS_READ);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);
        try {
            Files.setPosixFilePermissions(Paths.get(file.getAbsolutePath()), perms);
        } catch (Exception e) {
            Slog.e("ZoneInfoDataFileController", "changeFolderPermission failed! " + e.getMessage());
        }
    }

    /**
     * Sets rw-r--r-- (644). As with the folder, a failure is only logged.
     */
    private void changeFilePermission(File file) {
        Set<PosixFilePermission> perms = new HashSet();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.OTHERS_READ);
        try {
            Files.setPosixFilePermissions(Paths.get(file.getAbsolutePath()), perms);
        } catch (Exception e) {
            Slog.e("ZoneInfoDataFileController", "changeFilePermission failed! " + e.getMessage());
        }
    }
}
