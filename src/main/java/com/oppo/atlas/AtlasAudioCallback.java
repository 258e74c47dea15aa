/*
 * Defines a Binder callback for audio events with both ends of the IPC: Stub unpacks incoming
 * transactions and calls the abstract methods a subclass implements, while Proxy packs the same
 * arguments into a Parcel and sends them to a remote binder. asInterface chooses between them, so
 * a caller in the same process talks to the object directly and a caller elsewhere goes through
 * Proxy. Transaction codes 1, 2 and 3 and the order of the int arguments form the contract that
 * Stub and Proxy must keep in step.
 */
package com.oppo.atlas;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AtlasAudioCallback extends IInterface {
    void onVolumeChanged(int type, int value) throws RemoteException;

    void onDeviceChanged(int type, int value) throws RemoteException;

    void onModeChanged(int mode) throws RemoteException;

    public abstract static class Stub extends Binder implements AtlasAudioCallback {
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface on this binder return the
            // object itself, which is how asInterface detects a same-process caller.
            attachInterface(this, "com.oppo.atlas.IOppoAtlasAudioCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for a null binder, the local object when the descriptor matches one in this
         * process, and otherwise a new Proxy; each call for a remote binder creates a fresh Proxy,
         * so compare callbacks by asBinder() rather than by reference.
         */
        public static AtlasAudioCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.oppo.atlas.IOppoAtlasAudioCallback");
                return localInterface != null && localInterface instanceof AtlasAudioCallback ? (AtlasAudioCallback) localInterface : new AtlasAudioCallback.Stub.Proxy(binder);
            }
        }

        public static AtlasAudioCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface checks the token the Proxy wrote first; a parcel carrying a
                    // different descriptor is rejected with a SecurityException before any
                    // argument is read.
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasAudioCallback");
                    // Arguments are read in the order Proxy wrote them, type then value; swapping
                    // the order on either side silently exchanges the two ints.
                    this.onVolumeChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasAudioCallback");
                    this.onDeviceChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasAudioCallback");
                    this.onModeChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // IBinder.INTERFACE_TRANSACTION: reply with the descriptor
                    reply.writeString("com.oppo.atlas.IOppoAtlasAudioCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements AtlasAudioCallback {
            /**
             * Fallback target used by every Proxy method when transact reports the code was not
             * handled; while it is null, the call falls through to reply.readException instead.
             */
            public static AtlasAudioCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onDeviceChanged(int type, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasAudioCallback");
                    data.writeInt(type);
                    data.writeInt(value);
                    // Flags 0 makes this a two-way call that blocks until the remote onTransact
                    // returns; false means the receiving side did not handle code 2.
                    boolean handled = this.mRemote.transact(2, data, reply, 0);
                    if (!handled && AtlasAudioCallback.Stub.getDefaultImpl() != null) {
                        AtlasAudioCallback.Stub.getDefaultImpl().onDeviceChanged(type, value);
                        return;
                    }

                    // Rethrows any exception the remote side recorded in the reply; the finally
                    // block recycles both parcels on every path, including the early return above.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onModeChanged(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasAudioCallback");
                    data.writeInt(mode);
                    boolean handled = this.mRemote.transact(3, data, reply, 0);
                    if (!handled && AtlasAudioCallback.Stub.getDefaultImpl() != null) {
                        AtlasAudioCallback.Stub.getDefaultImpl().onModeChanged(mode);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onVolumeChanged(int type, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasAudioCallback");
                    data.writeInt(type);
                    data.writeInt(value);
                    boolean handled = this.mRemote.transact(1, data, reply, 0);
                    if (!handled && AtlasAudioCallback.Stub.getDefaultImpl() != null) {
                        AtlasAudioCallback.Stub.getDefaultImpl().onVolumeChanged(type, value);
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
