/*
 * Defines a one-method Binder interface that sends a string to another process and returns an int.
 * Stub.asInterface hands back the local object when the binder lives in the same process and
 * otherwise wraps it in Proxy. Proxy writes the descriptor token and the string as transaction 1.
 * The Stub subclass on the receiving side checks the token in onTransact, runs query, and replies
 * with a no-exception marker followed by the int.
 */
package com.oppo.hephaestus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHephaestus extends IInterface {
    int query(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements IHephaestus {

        private static class Proxy implements IHephaestus {
            /**
             * Fallback that query uses only when transact returns false and this field is not
             * null.
             */
            public static IHephaestus defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int query(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.hephaestus.IHephaestus");
                    data.writeString(str);
                    // transact returns false when the remote did not handle the code; the fallback
                    // is taken only then, and otherwise the reply is read.
                    if (this.remote.transact(1, data, reply, 0) || getDefaultImpl() == null) {
                        // Rethrows any exception the remote side recorded, before the int is read.
                        reply.readException();
                        return reply.readInt();
                    }
                    return getDefaultImpl().query(str);
                } finally {
                    // Recycling in finally returns both parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.oppo.hephaestus.IHephaestus");
        }

        public static IHephaestus asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.oppo.hephaestus.IHephaestus");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IHephaestus)) {
                return new Proxy(iBinder);
            }
            return (IHephaestus) queryLocalInterface;
        }

        public static IHephaestus getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                // The interface transaction answers with the descriptor string.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.oppo.hephaestus.IHephaestus");
                return true;
            }
            data.enforceInterface("com.oppo.hephaestus.IHephaestus");
            int result = query(data.readString());
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
    }
}
