/*
 * Defines a Binder interface for a service that works on files and app data: renaming, packing and
 * unpacking archives, deleting, listing, opening, backing up and restoring an app, setting
 * ownership and mode, and starting or stopping the service. Stub is the receiving side. It answers
 * the descriptor query, checks the interface token on every call, reads arguments in a fixed order
 * for each transaction code, calls the abstract method, and then writes a no-exception header
 * followed by the result. A client must use the same codes and the same argument order.
 */
package com.coloros.exsystemservice.appdata;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface AppDataService extends IInterface {
    /**
     * Target comes before source here; transaction 3 reads the two strings in this order.
     */
    int renameFile(String targetPath, String sourcePath);

    int packArchive(String sourcePath, String archivePath, boolean gzip, String[] exclusions);

    int deleteFileOrFolder(String path);

    int startAppDataService();

    boolean stopAppDataService();

    List<FileWrapper> listFiles(String dirPath);

    int backupApp(String packageName, String backupDir);

    int unpackArchive(String archivePath, String targetPath, boolean gzip, String[] exclusions);

    ParcelFileDescriptor openFile(String path);

    int restoreApp(String packageName, String backupDir);

    int setFilePermissionWithModePath(String path, String modePath, int uid, int gid);

    int setFilePermission(String path, int uid, int gid, int mode);

    /**
     * Concrete services subclass Stub and implement the methods. attachInterface ties the
     * descriptor to this object, so a local lookup by that descriptor returns it directly without
     * parceling.
     */
    public static abstract class Stub extends Binder implements AppDataService {
        public Stub() {
            attachInterface(this, "com.coloros.exsystemservice.appdata.IOppoAppDataService");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Lets a client read back the descriptor to confirm which interface the binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                return true;
            }
            // Each case first calls enforceInterface, which throws SecurityException if the caller
            // wrote a different descriptor, so no method runs for a mismatched client.
            switch (code) {
                case 1:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    ParcelFileDescriptor _result = openFile(data.readString());
                    reply.writeNoException();
                    // A leading 1 or 0 tells the reader whether a descriptor follows; 0 stands for
                    // a null result. With PARCELABLE_WRITE_RETURN_VALUE, the descriptor is closed
                    // on this side once it has been written.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 2:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    List<FileWrapper> fileList = listFiles(data.readString());
                    reply.writeNoException();
                    // writeTypedList writes a length and then each FileWrapper; a null list is
                    // written as length -1.
                    reply.writeTypedList(fileList);
                    return true;
                case 3:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    // Java evaluates arguments left to right, so the first string read becomes
                    // targetPath and the second becomes sourcePath.
                    int renameResult = renameFile(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(renameResult);
                    return true;
                case 4:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int backupResult = backupApp(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(backupResult);
                    return true;
                case 5:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int restoreResult = restoreApp(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(restoreResult);
                    return true;
                case 6:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    // The gzip flag travels as an int, and any nonzero value means true.
                    // createStringArray returns null when the sender wrote a null array.
                    int packResult = packArchive(data.readString(), data.readString(), data.readInt() != 0, data.createStringArray());
                    reply.writeNoException();
                    reply.writeInt(packResult);
                    return true;
                case 7:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int unpackResult = unpackArchive(data.readString(), data.readString(), data.readInt() != 0, data.createStringArray());
                    reply.writeNoException();
                    reply.writeInt(unpackResult);
                    return true;
                case 8:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    boolean _result2 = stopAppDataService();
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0, since Parcel here carries it as an int.
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case 9:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int _result3 = startAppDataService();
                    reply.writeNoException();
                    reply.writeInt(_result3);
                    return true;
                case 10:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int deleteResult = deleteFileOrFolder(data.readString());
                    reply.writeNoException();
                    reply.writeInt(deleteResult);
                    return true;
                case 11:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    // Arguments are read as path, uid, gid, mode, matching the parameter order of
                    // setFilePermission.
                    int setPermissionResult = setFilePermission(data.readString(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(setPermissionResult);
                    return true;
                case 12:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    // Reads path, modePath, uid, gid; the mode here comes from modePath rather
                    // than from an int.
                    int setOwnerResult = setFilePermissionWithModePath(data.readString(), data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(setOwnerResult);
                    return true;
                default:
                    // Other codes go to Binder.onTransact, which handles the framework's standard
                    // transactions and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
