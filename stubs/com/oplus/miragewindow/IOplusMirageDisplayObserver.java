// Stand-in for the maker's mirage display observer interface, with its binder Stub.
package com.oplus.miragewindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOplusMirageDisplayObserver extends IInterface {
    void onMirageDisplayCastSuccess(OplusMirageDisplayCastInfo info, int errorCode) throws RemoteException;

    void onMirageDisplayCastFailed(int errorCode) throws RemoteException;

    void onMirageDisplayExit(int errorCode) throws RemoteException;

    void onMirageDisplayConfigChanged(OplusMirageDisplayCastInfo info, int changeFlag) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, it decodes no transactions; only local calls arrive.
     */
    abstract class Stub extends Binder implements IOplusMirageDisplayObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
