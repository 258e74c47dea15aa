/*
 * Defines a binder interface for controlling a screen capture session, along with its hand-written
 * marshalling. Stub.asInterface returns the local object when the binder lives in the same
 * process, and otherwise a Proxy that packs each call into a Parcel under the descriptor token and
 * sends it. On the receiving side, Stub.onTransact checks the token, unpacks the arguments in the
 * same order and calls the concrete implementation. registerCallback, startCapture and stopCapture
 * are one-way, so callers neither wait nor see remote exceptions, while isCapturing blocks for a
 * reply carrying an int flag.
 */
package com.calvofen.screenshot;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ColorScreenshot extends IInterface {

    void registerCallback(ColorScreenshotCallback callback) throws RemoteException;
    void startCapture(ColorScreenshotCallback callback, Bundle params) throws RemoteException;
    void stopCapture() throws RemoteException;
    boolean isCapturing() throws RemoteException;
    
    /**
     * Transaction codes 1 to 4 are shared by Proxy and onTransact. Renumbering one side breaks
     * the other.
     */
    public static abstract class Stub extends Binder implements ColorScreenshot {
        public Stub() {
            attachInterface(this, "com.calvofen.screenshot.IColorScreenshot2");
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ColorScreenshot {
            private IBinder mRemote;
            /**
             * Fallback used whenever transact returns false; while it is null, such one-way calls
             * are simply dropped.
             */
            public static ColorScreenshot sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void registerCallback(ColorScreenshotCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.calvofen.screenshot.IColorScreenshot2");
                    // A null callback is sent as a null binder, which onTransact turns back into
                    // null through asInterface.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // FLAG_ONEWAY makes transact return without waiting, so no reply parcel is
                    // needed and only data is recycled. A false return means the call was not
                    // delivered, and the default implementation, if any, is then called directly.
                    if (!this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerCallback(callback);
                    }
                } finally {
                    data.recycle();
                }
            }

            public void startCapture(ColorScreenshotCallback callback, Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.calvofen.screenshot.IColorScreenshot2");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The int 1 or 0 tells the receiver whether a Bundle follows. onTransact reads
                    // this marker before deciding to unparcel params, so a null Bundle round-trips
                    // as null.
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.mRemote.transact(2, data, null, IBinder.FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().startCapture(callback, params);
                    }
                } finally {
                    data.recycle();
                }
            }

            public void stopCapture() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.calvofen.screenshot.IColorScreenshot2");
                    if (!this.mRemote.transact(3, data, null, IBinder.FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().stopCapture();
                    }
                } finally {
                    data.recycle();
                }
            }

            public boolean isCapturing() throws RemoteException {
                boolean capturing = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.calvofen.screenshot.IColorScreenshot2");
                    // Flags 0 makes this call synchronous. The reply is read when the transaction
                    // succeeded or when there is no default to fall back on. readException
                    // rethrows any exception the remote side wrote, and then a nonzero int means
                    // true.
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            capturing = true;
                        }
                        return capturing;
                    }
                    return Stub.getDefaultImpl().isCapturing();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Null in gives null out. If the binder has a local ColorScreenshot registered under the
         * descriptor, calls go straight to it; any other binder is wrapped in a Proxy.
         */
        public static ColorScreenshot asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.calvofen.screenshot.IColorScreenshot2");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ColorScreenshot)) {
                return new Proxy(iBinder);
            }
            return (ColorScreenshot) queryLocalInterface;
        }

        public static ColorScreenshot getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Code 1 is handled in the else branch. The reads in each case must mirror the writes in
         * Proxy, field for field.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                boolean _result = true;
                switch (code) {
                    case 2: {
                        // Throws SecurityException if the token written by Proxy does not match
                        // this descriptor.
                        data.enforceInterface("com.calvofen.screenshot.IColorScreenshot2");
                        ColorScreenshotCallback _arg0 = ColorScreenshotCallback.Stub.asInterface(data.readStrongBinder());
                        Bundle _arg1 = null;
                        if (data.readInt() != 0) {
                            _arg1 = Bundle.CREATOR.createFromParcel(data);
                        }
                        startCapture(_arg0, _arg1);
                        return true;
                    }
                    case 3: {
                        data.enforceInterface("com.calvofen.screenshot.IColorScreenshot2");
                        stopCapture();
                        return true;
                    }
                    case 4: {
                        data.enforceInterface("com.calvofen.screenshot.IColorScreenshot2");
                        // The result is written as 1 or 0 after writeNoException, matching the
                        // readException-then-readInt order in Proxy.isCapturing.
                        boolean capturing = isCapturing();
                        reply.writeNoException();
                        if (!capturing) {
                            _result = false;
                        }
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    }
                    case INTERFACE_TRANSACTION:
                        reply.writeString("com.calvofen.screenshot.IColorScreenshot2");
                        return true;
                    default:
                        // Unknown codes go to Binder, which handles its standard ones and returns
                        // false for the rest.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                data.enforceInterface("com.calvofen.screenshot.IColorScreenshot2");
                registerCallback(ColorScreenshotCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            }
        }
    }
}
