/*
 * Declares the receiving side of a Binder service with the same seven operations and argument
 * layouts as AtlasService but under its own descriptor; a subclass of Stub implements the methods
 * and onTransact dispatches codes 1 to 7 to them. Only incoming calls are handled here: a caller
 * must write the descriptor token and then the arguments in the order each case reads them.
 * Callbacks arrive as binders and are rebuilt through the AtlasServiceCallback and
 * AtlasAudioCallback stubs.
 */
package com.oppo.atlas;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MMAtlasService extends IInterface {
    /**
     * Unlike AtlasService, these methods declare no RemoteException, so an implementation cannot
     * throw that checked exception.
     */
    void setProperty(int key, String value);

    void removeProperty(String key);

    String getProperty(String key);

    void registerCallback(AtlasServiceCallback atlasServiceCallback);

    void unregisterCallback(AtlasServiceCallback atlasServiceCallback);

    void registerAudioCallback(AtlasAudioCallback atlasAudioCallback);

    void unregisterAudioCallback(AtlasAudioCallback atlasAudioCallback);

    public abstract class Stub extends Binder implements MMAtlasService {
        /**
         * enforceInterface compares each incoming token with this string, so a client that writes
         * the AtlasService descriptor is rejected here even though the codes match.
         */
        private static final String DESCRIPTOR = "com.oppo.atlas.IOppoMMAtlasService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        data.enforceInterface(DESCRIPTOR);
                        setProperty(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        removeProperty(data.readString());
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        // The reply holds the no-exception status followed by the string, the same
                        // layout AtlasService.Proxy.getProperty reads.
                        String property = getProperty(data.readString());
                        reply.writeNoException();
                        reply.writeString(property);
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        // A null binder from the caller becomes a null callback argument.
                        registerCallback(AtlasServiceCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        unregisterCallback(AtlasServiceCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        registerAudioCallback(AtlasAudioCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface(DESCRIPTOR);
                        unregisterAudioCallback(AtlasAudioCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // IBinder.INTERFACE_TRANSACTION: reply with the descriptor
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }
}
