/*
 * Publishes a wrapper binder whose calls are forwarded as raw parcel transactions to a native
 * service registered as AppDataService. Each forwarded call first runs checkService, which looks
 * up or refreshes the native binder and then checks the caller's package signature, reusing a
 * passing result for the same uid within a second. Requests start with the IAppDataManager
 * interface token and use one transaction code per operation: 1 open, 2 list, 3 stop, 4 command, 5
 * backup, 6 restore, 7 rename, 8 delete, 9 and 10 permissions. A failed check returns -1, null or
 * false. Archive requests become tar command lines only after their paths and exclusions pass the
 * argument checks.
 */
package com.coloros.exsystemservice.appdata;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Slog;

import com.android.internal.os.BackgroundThread;
import com.coloros.exsystemservice.ColorSystemService;
import com.heytap.compat.os.ServiceManagerNative;
import com.heytap.compat.os.SystemPropertiesNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OppoAppDataService extends ColorSystemService {
    private static final String TAG = "OppoAppDataService";
    /**
     * Matches whitespace, command separators, quotes, substitution and redirection characters and
     * backslash; one match anywhere in an argument rejects it.
     */
    private static final Pattern SHELL_SPECIAL_CHARS = Pattern.compile("[\\s;&|`$()<>'\"\\\\]");
    /**
     * The native service's binder, looked up on first use and looked up again when it is found
     * dead.
     */
    private IBinder binder;
    /**
     * Time (elapsedRealtime, ms) of the last passing signature check; with lastCheckedUid it forms
     * a one-entry cache.
     */
    private long lastCheckTime;
    private int lastCheckedUid;

    public OppoAppDataService(Context context) {
        super(context);
    }

    /**
     * Checks only the caller's signature, then sets the status property on every trusted call,
     * even when the binder is already held. If the native service is not registered yet, it
     * returns -1 and schedules another attempt 500 ms later on the background thread.
     */
    private int startAppDataService() {
        if (!isCallerTrusted()) {
            return -1;
        }
        try {
            SystemPropertiesNative.set("oppo.appdataservice.status", "1");
        } catch (UnSupportedApiVersionException e) {
            Slog.e(TAG, "SystemPropertiesNative exception caught " + e.getMessage());
        }
        if (this.binder != null) {
            return 0;
        }
        this.binder = ServiceManager.getService("AppDataService");
        int result = -1;
        if (this.binder != null) {
            Log.d(TAG, "start success , remote binder is " + this.binder + ",start from Uid:" + Binder.getCallingUid() + ",pid:" + Binder.getCallingPid());
            result = 0;
        } else {
            Log.w(TAG, "not found,trying later");
            // Retry until the native service has been registered
            BackgroundThread.getHandler().postDelayed(() -> startAppDataService(), 500L);
        }
        Log.d(TAG, "start , result :" + result);
        return result;
    }

    @Override
    public void onStart() {
        // Only the wrapper binder is published here; the native binder is looked up later, on
        // demand.
        publishBinderService("oppo_app_data_service", new AppDataBinder());
    }

    /**
     * Each method delegates to the outer service. Only the two archive methods build anything
     * themselves. Every delegate runs checkService, except startAppDataService, which runs only
     * the signature check.
     */
    private class AppDataBinder extends AppDataService.Stub {
        @Override
        public ParcelFileDescriptor openFile(String absPath) {
            return OppoAppDataService.this.openFile(absPath);
        }

        @Override
        public List<FileWrapper> listFiles(String absDir) {
            return OppoAppDataService.this.getAppDataFileList(absDir);
        }

        @Override
        public int renameFile(String which, String sourceAbsPath) {
            return OppoAppDataService.this.renameFile(which, sourceAbsPath);
        }

        @Override
        public int backupApp(String packageName, String dstDirAbsPath) {
            return OppoAppDataService.this.backupApp(packageName, dstDirAbsPath);
        }

        @Override
        public int restoreApp(String packageName, String backupDir) {
            return OppoAppDataService.this.restoreApp(packageName, backupDir);
        }

        @Override
        public int packArchive(String source, String out, boolean compress, String[] exclusions) {
            // Paths and every exclusion are checked before any text is joined, so each value
            // reaches the command line only after passing isPlainArgument.
            if (!OppoAppDataService.this.arePathsValid(source, out)
                    || !OppoAppDataService.this.areExclusionsValid(exclusions)) {
                return -1;
            }
            StringBuilder command = new StringBuilder();
            if (compress) {
                // Example: compress on, source /data/a, out /sdcard/a.tgz and exclusions {cache}
                // give "tar -zcf /sdcard/a.tgz /data/a  --exclude cache".
                command.append("tar -zcf ");
            } else {
                command.append("tar -cf");
            }
            command.append(out);
            command.append(" ");
            command.append(source);
            command.append(" ");
            // Null or empty exclusions add nothing after the paths.
            if (!(exclusions == null || exclusions.length <= 0)) {
                for (String file : exclusions) {
                    command.append(" --exclude " + file);
                }
            }
            return OppoAppDataService.this.runBusybox(command.toString());
        }

        @Override
        public int unpackArchive(String source, String out, boolean decompress, String[] exclusions) {
            if (!OppoAppDataService.this.arePathsValid(source, out)
                    || !OppoAppDataService.this.areExclusionsValid(exclusions)) {
                return -1;
            }
            StringBuilder command = new StringBuilder();
            if (decompress) {
                // Example: source /sdcard/a.tgz, out /data/a and decompress on give "tar -zxf
                // /sdcard/a.tgz -C /data/a "; -C makes tar extract into out.
                command.append("tar -zxf ");
            } else {
                command.append("tar -xf ");
            }
            command.append(source);
            command.append(" -C ");
            command.append(out);
            command.append(" ");
            if (!(exclusions == null || exclusions.length <= 0)) {
                for (String file : exclusions) {
                    command.append(" --exclude " + file);
                }
            }
            return OppoAppDataService.this.runBusybox(command.toString());
        }

        @Override
        public boolean stopAppDataService() {
            return OppoAppDataService.this.stopService();
        }

        @Override
        public int startAppDataService() {
            return OppoAppDataService.this.startAppDataService();
        }

        @Override
        public int deleteFileOrFolder(String which) {
            return OppoAppDataService.this.deleteFileOrFolder(which);
        }

        @Override
        public int setFilePermission(String which, int user, int group, int mode) {
            return OppoAppDataService.this.setFilePermission(which, user, group, mode);
        }

        @Override
        public int setFilePermissionWithModePath(String which, String modePath, int user, int group) {
            return OppoAppDataService.this.setFilePermissionWithModePath(which, modePath, user, group);
        }
    }

    /**
     * Refreshes the binder through the compat lookup only when it is missing or dead. If it is
     * still missing or dead afterwards, the call fails without checking the caller; otherwise the
     * caller's signature decides.
     */
    private boolean checkService() {
        boolean result = true;
        if (this.binder == null || !this.binder.isBinderAlive()) {
            try {
                this.binder = ServiceManagerNative.getService("AppDataService");
            } catch (UnSupportedApiVersionException e) {
                Slog.e(TAG, "getService exception caught " + e.getMessage());
            }
            if (this.binder == null || !this.binder.isBinderAlive()) {
                result = false;
            }
            Log.d(TAG, "checkService: binder=" + this.binder);
        }
        if (!result) {
            return result;
        }
        // The signature check runs only once the binder is known to be alive.
        return isCallerTrusted();
    }

    /**
     * Judges the caller by the first package of its uid. A cached pass also refreshes the time, so
     * calls less than a second apart keep using the cache. Example: uid 10123 passes a check at
     * 5000 ms; its call at 5800 is cached and the time becomes 5800; its call at 6700 is cached
     * again; its call at 7800 is checked again.
     */
    private boolean isCallerTrusted() {
        boolean check;
        int callerUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        String[] pkgNames = getContext().getPackageManager().getPackagesForUid(callerUid);
        long currentTime = SystemClock.elapsedRealtime();
        boolean isUseCache = false;
        // A successful check for the same uid is reused for one second
        if (currentTime - this.lastCheckTime < 1000 && this.lastCheckedUid == callerUid) {
            isUseCache = true;
        }
        if (isUseCache) {
            check = true;
        } else {
            check = PackageSignatureVerifier.isTrustedPackage(getContext(), pkgNames[0]);
            Log.d(TAG, " checkPackageSignature , uid: " + callerUid + ",pid:" + callingPid + ",checkResult:" + check);
        }
        // Only a passing result, checked or cached, updates the cache; a failed check keeps the
        // earlier uid and time.
        if (check) {
            this.lastCheckTime = currentTime;
            this.lastCheckedUid = callerUid;
        }
        return check;
    }

    // Both paths must be absolute and form a single command argument
    private boolean arePathsValid(String source, String dest) {
        if (!isPlainArgument(source) || !isPlainArgument(dest)) {
            return false;
        }
        // The pattern wants one or more leading slashes and, if anything follows, a word character
        // and then at least one more character. "/" and "/data/app" match; "data/app", "/.x" and
        // "/a" do not, since .+ needs a character after the word character.
        Pattern p = Pattern.compile("^/+(\\w.+/?)?$");
        return p.matcher(source).matches() && p.matcher(dest).matches();
    }

    /**
     * Null means no exclusions and passes; one bad entry rejects the whole list.
     */
    private boolean areExclusionsValid(String[] exclusions) {
        if (exclusions == null) {
            return true;
        }
        for (String file : exclusions) {
            if (!isPlainArgument(file)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPlainArgument(String arg) {
        // Null and empty strings fail too, so every checked value is at least one plain character
        // long.
        return arg != null && !arg.isEmpty() && !SHELL_SPECIAL_CHARS.matcher(arg).find();
    }

    /**
     * Sends the path with code 1 and returns the descriptor that follows the exception header in
     * the reply. Returns null when checkService fails, and also when the call throws a
     * RemoteException.
     */
    private ParcelFileDescriptor openFile(String which) {
        if (!checkService()) {
            return null;
        }
        Parcel data = null;
        Parcel reply = null;
        ParcelFileDescriptor fd = null;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(which);
            // Flags 0 makes this a two-way call that waits for the reply.
            this.binder.transact(1, data, reply, 0);
            // readException rethrows an exception the native side wrote into the reply header,
            // before the result is read.
            reply.readException();
            fd = reply.readFileDescriptor();
        } catch (RemoteException e) {
            Log.w(TAG, "open file remote exception");
            e.printStackTrace();
        } catch (Throwable th) {
            // Parcels are recycled on every path: here before rethrowing, and after the try block
            // for normal returns and for RemoteException.
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        return fd;
    }

    /**
     * The reply has no exception header. It is read as records until its data runs out, each
     * record a type string, a name and a long size. Example: records ("4", "cache", 4096) and
     * ("8", "a.txt", 12) under /data/x become folder /data/x/cache and file /data/x/a.txt of 12
     * bytes.
     */
    private List<FileWrapper> getAppDataFileList(String absDir) {
        if (!checkService()) {
            return null;
        }
        Parcel data = null;
        Parcel reply = null;
        ArrayList<FileWrapper> files = new ArrayList<>();
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(absDir);
            this.binder.transact(2, data, reply, 0);
            while (reply.dataPosition() < reply.dataSize()) {
                // The type arrives as a decimal string. A non-numeric one throws
                // NumberFormatException, which recycles the parcels and propagates.
                int type = Integer.parseInt(reply.readString());
                if (type == 4) {
                    String fileName = absDir + File.separator + reply.readString();
                    files.add(new FileWrapper(4, fileName, reply.readLong()));
                } else if (type == 8) {
                    String filePath = absDir + File.separator + reply.readString();
                    long size = reply.readLong();
                    files.add(new FileWrapper(8, filePath, size));
                    Log.d(TAG, "getAppDataFileList file" + filePath + ",length =" + size);
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "get list remote exception" + e.getMessage());
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            // On a RemoteException the entries read so far are dropped and null is returned.
            return null;
        } catch (Throwable th) {
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        return files;
    }

    /**
     * Code 7 sends the target path, then the source path. The native int result is returned as is,
     * or -1 when the check fails or the call throws a RemoteException.
     */
    private int renameFile(String which, String sourceAbsPath) {
        if (!checkService()) {
            return -1;
        }
        Parcel data = null;
        Parcel reply = null;
        int result = -1;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(which);
            data.writeString(sourceAbsPath);
            this.binder.transact(7, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } catch (RemoteException e) {
            Log.w(TAG, "rename remote exception" + e.getMessage());
        } catch (Throwable th) {
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        return result;
    }

    /**
     * Code 5 sends the package name, then the destination directory; the result is handled as in
     * renameFile.
     */
    private int backupApp(String packageName, String dstDirAbsPath) {
        if (!checkService()) {
            return -1;
        }
        Parcel data = null;
        Parcel reply = null;
        int result = -1;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(packageName);
            data.writeString(dstDirAbsPath);
            this.binder.transact(5, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } catch (RemoteException e) {
            Log.w(TAG, "backup remote exception" + e.getMessage());
        } catch (Throwable th) {
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        return result;
    }

    /**
     * Code 6 sends the package (named which here), then the backup directory.
     */
    private int restoreApp(String which, String dstAbsPath) {
        if (!checkService()) {
            return -1;
        }
        Parcel data = null;
        Parcel reply = null;
        int result = -1;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(which);
            data.writeString(dstAbsPath);
            this.binder.transact(6, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } catch (RemoteException e) {
            Log.w(TAG, "restore remote exception " + e.getMessage());
        } catch (Throwable th) {
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        return result;
    }

    /**
     * Code 4 carries the whole command line as one string; here it is built only by the two
     * archive methods.
     */
    private int runBusybox(String cmd) {
        if (!checkService()) {
            return -1;
        }
        Parcel data = null;
        Parcel reply = null;
        int result = -1;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(cmd);
            this.binder.transact(4, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        } catch (RemoteException e) {
            Log.w(TAG, "busybox remote exception" + e.getMessage());
        } catch (Throwable th) {
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        return result;
    }

    /**
     * Sends code 3 without a reply parcel and returns true. A RemoteException also returns true,
     * after the status property is set to 0. False comes only from a failed checkService.
     */
    private boolean stopService() {
        if (!checkService()) {
            return false;
        }
        Parcel data = null;
        try {
            data = Parcel.obtain();
            Log.d(TAG, "stop AppDataService , from Uid:" + Binder.getCallingUid() + ",pid:" + Binder.getCallingPid());
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            this.binder.transact(3, data, null, 0);
            if (data != null) {
                data.recycle();
            }
            return true;
        } catch (RemoteException e) {
            if (data != null) {
                data.recycle();
            }
            try {
                // This is the only place the status property is reset; a successful stop leaves it
                // as startAppDataService set it.
                SystemPropertiesNative.set("oppo.appdataservice.status", "0");
            } catch (UnSupportedApiVersionException ex) {
                Slog.e(TAG, "SystemPropertiesNative exception caught " + ex.getMessage());
            }
            return true;
        } catch (Throwable th) {
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
    }

    /**
     * Code 8. The reply is read as a bare int with no exception header, as in both permission
     * calls.
     */
    private int deleteFileOrFolder(String which) {
        if (!checkService()) {
            return -1;
        }
        Parcel data = null;
        Parcel reply = null;
        int result = -1;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(which);
            this.binder.transact(8, data, reply, 0);
            result = reply.readInt();
        } catch (RemoteException e) {
            Log.w(TAG, "deleteFileOrFolder, remote exception" + e.getMessage());
        } catch (Throwable th) {
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        Log.d(TAG, "deleteFileOrFolder :" + which + " , result:" + result);
        return result;
    }

    /**
     * Code 9 sends the path, then owner uid, group id and mode as ints, in that order.
     */
    private int setFilePermission(String which, int permUid, int permGid, int mode) {
        if (!checkService()) {
            Log.w(TAG, "setFilePermission, checkService -1");
            return -1;
        }
        Parcel data = null;
        Parcel reply = null;
        int result = -1;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(which);
            data.writeInt(permUid);
            data.writeInt(permGid);
            data.writeInt(mode);
            this.binder.transact(9, data, reply, 0);
            result = reply.readInt();
        } catch (RemoteException e) {
            Log.w(TAG, "setFilePermission, remote exception" + e.getMessage());
        } catch (Throwable th) {
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        Log.d(TAG, "setFilePermission, result:" + result);
        return result;
    }

    /**
     * Code 10 sends a second path in place of a numeric mode, then uid and gid, so the argument
     * order differs from setFilePermission, where the mode comes last.
     */
    private int setFilePermissionWithModePath(String which, String modePath, int permUid, int permGid) {
        if (!checkService()) {
            Log.w(TAG, "setFilePermissionWithModePath, checkService -1");
            return -1;
        }
        Parcel data = null;
        Parcel reply = null;
        int result = -1;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.IAppDataManager");
            data.writeString(which);
            data.writeString(modePath);
            data.writeInt(permUid);
            data.writeInt(permGid);
            this.binder.transact(10, data, reply, 0);
            result = reply.readInt();
        } catch (RemoteException e) {
            Log.w(TAG, "setFilePermissionWithModePath, remote exception" + e.getMessage());
        } catch (Throwable th) {
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
            throw th;
        }
        if (reply != null) {
            reply.recycle();
        }
        if (data != null) {
            data.recycle();
        }
        Log.d(TAG, "setFilePermissionWithModePath, result:" + result);
        return result;
    }
}
