/*
 * Defines a one-method Binder callback that delivers a property change, an int key and a String
 * value, with Stub receiving transaction code 1 and Proxy sending it. A service holding a Proxy
 * calls onPropertyChanged; the parcel carries the descriptor token, the key and the value, and
 * Stub.onTransact reads them back in that order before calling the subclass implementation.
 */
package com.oppo.atlas;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AtlasServiceCallback extends IInterface {
    void onPropertyChanged(int key, String value) throws RemoteException;

    public abstract static class Stub extends Binder implements AtlasServiceCallback {
        public Stub() {
            attachInterface(this, "com.oppo.atlas.IOppoAtlasServiceCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for null, the in-process object when the descriptor matches a local binder,
         * and otherwise a fresh Proxy; AtlasService's Stub uses this to rebuild callbacks it
         * receives.
         */
        public static AtlasServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.oppo.atlas.IOppoAtlasServiceCallback");
                return localInterface != null && localInterface instanceof AtlasServiceCallback
                    ? (AtlasServiceCallback) localInterface : new AtlasServiceCallback.Stub.Proxy(binder);
            }
        }

        public static AtlasServiceCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any code other than 1 and the interface query is passed to Binder.onTransact, whose
            // false result makes the sender's transact return false and triggers its fallback.
            if (code != 1) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    // IBinder.INTERFACE_TRANSACTION: reply with the descriptor
                    reply.writeString("com.oppo.atlas.IOppoAtlasServiceCallback");
                    return true;
                }
            } else {
                data.enforceInterface("com.oppo.atlas.IOppoAtlasServiceCallback");
                // Key then value, mirroring the Proxy write order; a null value written by the
                // sender reads back as null.
                this.onPropertyChanged(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
        }

        private static class Proxy implements AtlasServiceCallback {
            public static AtlasServiceCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onPropertyChanged(int key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasServiceCallback");
                    data.writeInt(key);
                    data.writeString(value);
                    // Two-way call, so the sender blocks until the callback returns; when the code
                    // is unhandled and sDefaultImpl is set, that object receives the change
                    // instead.
                    boolean handled = this.mRemote.transact(1, data, reply, 0);
                    if (!handled && AtlasServiceCallback.Stub.getDefaultImpl() != null) {
                        AtlasServiceCallback.Stub.getDefaultImpl().onPropertyChanged(key, value);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
