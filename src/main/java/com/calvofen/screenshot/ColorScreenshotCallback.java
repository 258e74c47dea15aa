/*
 * Defines a one-method binder callback through which a capture service can tell a client that a
 * screenshot was taken. Stub.asInterface hands back the local object in-process or wraps a remote
 * binder in a Proxy, whose onScreenshotTaken sends a one-way transaction carrying code 1 and only
 * the descriptor token. Stub.onTransact checks that token and calls the implementation.
 * ColorScreenshot unwraps incoming callback binders through this asInterface.
 */
package com.calvofen.screenshot;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ColorScreenshotCallback extends IInterface {
    void onScreenshotTaken() throws RemoteException;

    public static abstract class Stub extends Binder implements ColorScreenshotCallback {
        private static class Proxy implements ColorScreenshotCallback {
            private IBinder mRemote;
            public static ColorScreenshotCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onScreenshotTaken() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.calvofen.screenshot.IColorScreenshotCallback2");
                    // One-way, so the caller does not wait and no reply is read. If transact
                    // returns false, the call goes to the default implementation when one is set.
                    if (!this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onScreenshotTaken();
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.calvofen.screenshot.IColorScreenshotCallback2");
        }

        /**
         * Returns null for null, the local object when a Stub in this process created the binder,
         * or otherwise a new Proxy, so every cross-process call goes through Proxy.
         */
        public static ColorScreenshotCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.calvofen.screenshot.IColorScreenshotCallback2");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ColorScreenshotCallback)) {
                return new Proxy(iBinder);
            }
            return (ColorScreenshotCallback) queryLocalInterface;
        }

        public static ColorScreenshotCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 dispatches onScreenshotTaken. 1598968902 is IBinder.INTERFACE_TRANSACTION and
         * reports the descriptor, which must match the token in Proxy. Other codes go to Binder.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.calvofen.screenshot.IColorScreenshotCallback2");
                return true;
            }
            data.enforceInterface("com.calvofen.screenshot.IColorScreenshotCallback2");
            onScreenshotTaken();
            return true;
        }
    }
}
