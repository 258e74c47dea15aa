// Stand-in for the maker's extra-function contract: starts and ends repair mode.
package com.oplus.exfunction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOplusExFunction extends IInterface {
    String DESCRIPTOR = "com.oplus.exfunction.IOplusExFunction";

    int startRepairMode() throws RemoteException;

    int endRepairMode() throws RemoteException;

    abstract class Stub extends Binder implements IOplusExFunction {
        static final int TRANSACTION_startRepairMode = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_endRepairMode = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOplusExFunction asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOplusExFunction ? (IOplusExFunction) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_startRepairMode || code == TRANSACTION_endRepairMode) {
                data.enforceInterface(DESCRIPTOR);
                int result = code == TRANSACTION_startRepairMode ? startRepairMode() : endRepairMode();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOplusExFunction {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int startRepairMode() throws RemoteException {
                return call(TRANSACTION_startRepairMode);
            }

            @Override
            public int endRepairMode() throws RemoteException {
                return call(TRANSACTION_endRepairMode);
            }

            private int call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
