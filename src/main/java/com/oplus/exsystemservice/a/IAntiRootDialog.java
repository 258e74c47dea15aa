/*
 * Binder interface with the single call displayDialog(int uid), plus an abstract stub that unpacks
 * incoming transactions into that call; AntiRootDialogService supplies the implementation.
 */
package com.oplus.exsystemservice.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAntiRootDialog extends IInterface {
    void displayDialog(int uid);

    abstract class AntiRootDialogStub extends Binder implements IAntiRootDialog {
        public AntiRootDialogStub() {
            // Attaching the descriptor lets in-process callers get this object back from
            // queryLocalInterface without marshalling.
            attachInterface(this, "com.oplus.exsystemservice.antirootdialog.IAntiRootDialog");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The one dispatched call checks the interface token, reads the uid as an int,
                // runs displayDialog and writes an empty success reply.
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface("com.oplus.exsystemservice.antirootdialog.IAntiRootDialog");
                    displayDialog(data.readInt());
                    reply.writeNoException();
                    return true;
                // Descriptor queries are answered here; every other code falls through to Binder's
                // default handling.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.oplus.exsystemservice.antirootdialog.IAntiRootDialog");
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
