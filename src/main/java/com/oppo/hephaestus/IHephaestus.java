package com.oppo.hephaestus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface: query sends one string to the remote side and gets one int back.
 */
public interface IHephaestus extends IInterface {
    int query(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements IHephaestus {

        private static class Proxy2 implements IHephaestus {
            public static IHephaestus defaultImpl;
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int query(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // The proxy writes the token and then the string, and onTransact reads them in
                    // that same order, so both sides must change together.
                    obtain.writeInterfaceToken("com.oppo.hephaestus.IHephaestus");
                    obtain.writeString(str);
                    // If transact returns false and a default implementation is set, the call goes
                    // to it. Otherwise the reply is read, and readException rethrows any exception
                    // sent by the remote side.
                    if (this.remote.transact(1, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readInt();
                    }
                    return getDefaultImpl().query(str);
                } finally {
                    // Both parcels are recycled on every path, including when an exception is
                    // thrown.
                    obtain2.recycle();
                    obtain.recycle();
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
            // A Stub in the same process is returned as is. Any other binder is wrapped in a proxy
            // that makes calls through transact.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IHephaestus)) {
                return new Proxy2(iBinder);
            }
            return (IHephaestus) queryLocalInterface;
        }

        public static IHephaestus getDefaultImpl() {
            return Proxy2.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i != 1) {
                // 1598968902 is Binder's interface transaction code, which answers with the
                // descriptor string.
                if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                parcel2.writeString("com.oppo.hephaestus.IHephaestus");
                return true;
            }
            // This rejects a parcel whose token does not match the descriptor.
            parcel.enforceInterface("com.oppo.hephaestus.IHephaestus");
            int query = query(parcel.readString());
            parcel2.writeNoException();
            parcel2.writeInt(query);
            return true;
        }
    }
}
