package com.coloros.exsystemservice.appdata;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

public interface AppDataService extends IInterface {
    int copyData(String str, String str2);

    int copyDataWithFilter(String str, String str2, boolean z, String[] strArr);

    int deleteData(String str);

    int getVersion();

    boolean isServiceEnabled();

    List<FileWrapper> listFiles(String str);

    int moveData(String str, String str2);

    int moveDataWithFilter(String str, String str2, boolean z, String[] strArr);

    ParcelFileDescriptor openFile(String str);

    int renameData(String str, String str2);

    int setOwner(String str, String str2, int i, int i2);

    int setPermissions(String str, int i, int i2, int i3);

    public static abstract class Stub extends Binder implements AppDataService {
        public Stub() {
            attachInterface(this, "com.coloros.exsystemservice.appdata.IOppoAppDataService");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1598968902) {
                reply.writeString("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                return true;
            }
            switch (code) {
                case 1:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    ParcelFileDescriptor _result = openFile(data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 2:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    List<FileWrapper> fileList = listFiles(data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(fileList);
                    return true;
                case 3:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int copyResult = copyData(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(copyResult);
                    return true;
                case 4:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int moveResult = moveData(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(moveResult);
                    return true;
                case 5:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int renameResult = renameData(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(renameResult);
                    return true;
                case 6:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int copyResult2 = copyDataWithFilter(data.readString(), data.readString(), data.readInt() != 0, data.createStringArray());
                    reply.writeNoException();
                    reply.writeInt(copyResult2);
                    return true;
                case 7:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int moveResult2 = moveDataWithFilter(data.readString(), data.readString(), data.readInt() != 0, data.createStringArray());
                    reply.writeNoException();
                    reply.writeInt(moveResult2);
                    return true;
                case 8:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    boolean _result2 = isServiceEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case 9:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int _result3 = getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result3);
                    return true;
                case 10:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int deleteResult = deleteData(data.readString());
                    reply.writeNoException();
                    reply.writeInt(deleteResult);
                    return true;
                case 11:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int setPermissionResult = setPermissions(data.readString(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(setPermissionResult);
                    return true;
                case 12:
                    data.enforceInterface("com.coloros.exsystemservice.appdata.IOppoAppDataService");
                    int setOwnerResult = setOwner(data.readString(), data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(setOwnerResult);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
