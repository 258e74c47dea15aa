/*
 * Declares a Binder service for setting, reading and removing properties and for registering two
 * kinds of callback, with Stub on the receiving side and Proxy on the calling side. A client
 * obtains the service through asInterface and calls the returned Proxy, which writes the
 * descriptor token and arguments into a Parcel and sends a numbered transaction; Stub.onTransact
 * checks the token, reads the arguments in the same order and calls the subclass implementation.
 * Callback objects travel as binders and are rebuilt on the receiving side through the asInterface
 * of AtlasServiceCallback or AtlasAudioCallback. Codes 1 to 7 and each argument layout must stay
 * identical on both sides.
 */
package com.oppo.atlas;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AtlasService extends IInterface {
    void setProperty(int key, String value) throws RemoteException;

    void removeProperty(String key) throws RemoteException;

    String getProperty(String key) throws RemoteException;

    void registerCallback(AtlasServiceCallback callback) throws RemoteException;

    void unregisterCallback(AtlasServiceCallback callback) throws RemoteException;

    void registerAudioCallback(AtlasAudioCallback callback) throws RemoteException;

    void unregisterAudioCallback(AtlasAudioCallback callback) throws RemoteException;

    public abstract static class Stub extends Binder implements AtlasService {
        /**
         * Attaching under the descriptor makes queryLocalInterface return this object, so
         * in-process callers skip Parcel marshalling entirely.
         */
        public Stub() {
            attachInterface(this, "com.oppo.atlas.IOppoAtlasService");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for a null binder, the local implementation when one is registered in this
         * process, and otherwise a new Proxy around the binder.
         */
        public static AtlasService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.oppo.atlas.IOppoAtlasService");
                return localInterface != null && localInterface instanceof AtlasService ? (AtlasService) localInterface : new AtlasService.Stub.Proxy(binder);
            }
        }

        public static AtlasService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasService");
                    // Code 1 carries an int key followed by the String value, whereas codes 2 and
                    // 3 carry a single String key; this read order must match Proxy.setProperty.
                    this.setProperty(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasService");
                    this.removeProperty(data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasService");
                    // The result is written after writeNoException, matching Proxy.getProperty,
                    // which calls readException before readString; reordering either side would
                    // misread the reply.
                    String property = this.getProperty(data.readString());
                    reply.writeNoException();
                    reply.writeString(property);
                    return true;
                case 4:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasService");
                    // readStrongBinder yields null when the client sent no callback, and
                    // asInterface turns null into null, so the implementation must accept a null
                    // argument.
                    this.registerCallback(com.oppo.atlas.AtlasServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasService");
                    this.unregisterCallback(com.oppo.atlas.AtlasServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasService");
                    // For a callback from another process this wraps the binder in a fresh
                    // AtlasAudioCallback Proxy, so the registered object differs from the one
                    // later passed to unregisterAudioCallback; matching must go by asBinder().
                    this.registerAudioCallback(com.oppo.atlas.AtlasAudioCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.oppo.atlas.IOppoAtlasService");
                    this.unregisterAudioCallback(com.oppo.atlas.AtlasAudioCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // IBinder.INTERFACE_TRANSACTION: reply with the descriptor
                    reply.writeString("com.oppo.atlas.IOppoAtlasService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements AtlasService {
            /**
             * When non-null, each Proxy method hands its call to this object if transact returns
             * false; Stub.getDefaultImpl exposes it.
             */
            public static AtlasService sDefaultImpl;
            /**
             * The binder of the remote service; asBinder returns it rather than the Proxy itself.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getProperty(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String property;
                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasService");
                    data.writeString(key);
                    // Two-way call with code 3; it blocks until the service replies, and the
                    // fallback below takes over only when the code is unhandled.
                    boolean handled = this.mRemote.transact(3, data, reply, 0);
                    if (!handled && AtlasService.Stub.getDefaultImpl() != null) {
                        // The fallback result is returned directly; the finally block still
                        // recycles both parcels before the method returns.
                        return AtlasService.Stub.getDefaultImpl().getProperty(key);
                    }

                    reply.readException();
                    // Read only after readException, so a remote failure surfaces as an exception
                    // instead of a misparsed string; a null written by the service comes back as
                    // null.
                    property = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return property;
            }

            public void registerAudioCallback(AtlasAudioCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasService");
                    IBinder binder;
                    // A null callback is sent as a null binder, which the service side sees as a
                    // null argument after asInterface.
                    if (callback != null) {
                        binder = callback.asBinder();
                    } else {
                        binder = null;
                    }

                    // Sends a binder reference rather than a copy, so the service can later call
                    // back into the callback object in this process.
                    data.writeStrongBinder(binder);
                    boolean handled = this.mRemote.transact(6, data, reply, 0);
                    if (!handled && AtlasService.Stub.getDefaultImpl() != null) {
                        AtlasService.Stub.getDefaultImpl().registerAudioCallback(callback);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void registerCallback(AtlasServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasService");
                    IBinder binder;
                    if (callback != null) {
                        binder = callback.asBinder();
                    } else {
                        binder = null;
                    }

                    data.writeStrongBinder(binder);
                    // Code 4 selects registerCallback in Stub.onTransact; the other callback
                    // methods use codes 5 to 7 in the order they are declared.
                    boolean handled = this.mRemote.transact(4, data, reply, 0);
                    if (!handled && AtlasService.Stub.getDefaultImpl() != null) {
                        AtlasService.Stub.getDefaultImpl().registerCallback(callback);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void removeProperty(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasService");
                    data.writeString(key);
                    boolean handled = this.mRemote.transact(2, data, reply, 0);
                    if (!handled && AtlasService.Stub.getDefaultImpl() != null) {
                        AtlasService.Stub.getDefaultImpl().removeProperty(key);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void setProperty(int key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasService");
                    // Written int first, then String, which is the order Stub reads for code 1;
                    // changing types or order here needs the same change in onTransact.
                    data.writeInt(key);
                    data.writeString(value);
                    boolean handled = this.mRemote.transact(1, data, reply, 0);
                    if (!handled && AtlasService.Stub.getDefaultImpl() != null) {
                        AtlasService.Stub.getDefaultImpl().setProperty(key, value);
                        return;
                    }

                    // Rethrows on this thread an exception the service reported, such as a
                    // SecurityException raised by enforceInterface.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void unregisterAudioCallback(AtlasAudioCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasService");
                    IBinder binder;
                    // For a Stub-based callback asBinder returns the object itself, so registering
                    // and unregistering the same object send the same binder.
                    if (callback != null) {
                        binder = callback.asBinder();
                    } else {
                        binder = null;
                    }

                    data.writeStrongBinder(binder);
                    boolean handled = this.mRemote.transact(7, data, reply, 0);
                    if (!handled && AtlasService.Stub.getDefaultImpl() != null) {
                        AtlasService.Stub.getDefaultImpl().unregisterAudioCallback(callback);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void unregisterCallback(AtlasServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.oppo.atlas.IOppoAtlasService");
                    IBinder binder;
                    if (callback != null) {
                        binder = callback.asBinder();
                    } else {
                        binder = null;
                    }

                    data.writeStrongBinder(binder);
                    boolean handled = this.mRemote.transact(5, data, reply, 0);
                    if (!handled && AtlasService.Stub.getDefaultImpl() != null) {
                        AtlasService.Stub.getDefaultImpl().unregisterCallback(callback);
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
