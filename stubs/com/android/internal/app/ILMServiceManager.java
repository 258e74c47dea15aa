// Stand-in for the maker's lucky-money binder contract: the methods the service implements, with a
// Stub and Proxy whose transaction codes follow the declaration order.
package com.android.internal.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stub.asInterface returns the Stub itself for a binder of this process and a Proxy around any
 * other binder. A Proxy method writes the interface token and its ints, string or Bundle in
 * declaration order (for enableBoost: pid, uid, timeout, then code) and sends them through call,
 * which recycles the request and raises any exception in the reply's header. Stub.onTransact
 * checks the token for call codes, reads the arguments in that same order, and answers with an
 * empty exception header followed by the result. Booleans travel as int 1 or 0, Bundles are read
 * with this class's loader, and other codes fall through to Binder.
 */
public interface ILMServiceManager extends IInterface {
    void writeDCS(Bundle bundle) throws RemoteException;

    boolean enableMobileBoost() throws RemoteException;

    boolean enableBoost(int pid, int uid, int timeout, int code) throws RemoteException;

    String getLuckyMoneyInfo(int type) throws RemoteException;

    Bundle getSwitchInfo() throws RemoteException;

    Bundle getModeEnableInfo(int type, int versionCode) throws RemoteException;

    Bundle getModeData(int type, int versionCode, int defaultMode) throws RemoteException;

    boolean isInitialized() throws RemoteException;

    boolean inDebugMode() throws RemoteException;

    abstract class Stub extends Binder implements ILMServiceManager {
        public static final String DESCRIPTOR = "com.android.internal.app.ILMServiceManager";
        static final int TRANSACTION_writeDCS = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_enableMobileBoost = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_enableBoost = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getLuckyMoneyInfo = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getSwitchInfo = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getModeEnableInfo = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getModeData = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isInitialized = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_inDebugMode = FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILMServiceManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILMServiceManager ? (ILMServiceManager) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_writeDCS:
                    writeDCS(data.readBundle(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_enableMobileBoost: {
                    boolean result = enableMobileBoost();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enableBoost: {
                    boolean result = enableBoost(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getLuckyMoneyInfo: {
                    String result = getLuckyMoneyInfo(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getSwitchInfo: {
                    Bundle result = getSwitchInfo();
                    reply.writeNoException();
                    reply.writeBundle(result);
                    return true;
                }
                case TRANSACTION_getModeEnableInfo: {
                    Bundle result = getModeEnableInfo(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeBundle(result);
                    return true;
                }
                case TRANSACTION_getModeData: {
                    Bundle result = getModeData(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeBundle(result);
                    return true;
                }
                case TRANSACTION_isInitialized: {
                    boolean result = isInitialized();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_inDebugMode: {
                    boolean result = inDebugMode();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILMServiceManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static Parcel data() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            // Sends the call and returns the reply after its exception header.
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void writeDCS(Bundle bundle) throws RemoteException {
                Parcel data = data();
                data.writeBundle(bundle);
                call(TRANSACTION_writeDCS, data);
            }

            @Override
            public boolean enableMobileBoost() throws RemoteException {
                return call(TRANSACTION_enableMobileBoost, data()).readInt() != 0;
            }

            @Override
            public boolean enableBoost(int pid, int uid, int timeout, int code) throws RemoteException {
                Parcel data = data();
                data.writeInt(pid);
                data.writeInt(uid);
                data.writeInt(timeout);
                data.writeInt(code);
                return call(TRANSACTION_enableBoost, data).readInt() != 0;
            }

            @Override
            public String getLuckyMoneyInfo(int type) throws RemoteException {
                Parcel data = data();
                data.writeInt(type);
                return call(TRANSACTION_getLuckyMoneyInfo, data).readString();
            }

            @Override
            public Bundle getSwitchInfo() throws RemoteException {
                return call(TRANSACTION_getSwitchInfo, data()).readBundle(getClass().getClassLoader());
            }

            @Override
            public Bundle getModeEnableInfo(int type, int versionCode) throws RemoteException {
                Parcel data = data();
                data.writeInt(type);
                data.writeInt(versionCode);
                return call(TRANSACTION_getModeEnableInfo, data).readBundle(getClass().getClassLoader());
            }

            @Override
            public Bundle getModeData(int type, int versionCode, int defaultMode) throws RemoteException {
                Parcel data = data();
                data.writeInt(type);
                data.writeInt(versionCode);
                data.writeInt(defaultMode);
                return call(TRANSACTION_getModeData, data).readBundle(getClass().getClassLoader());
            }

            @Override
            public boolean isInitialized() throws RemoteException {
                return call(TRANSACTION_isInitialized, data()).readInt() != 0;
            }

            @Override
            public boolean inDebugMode() throws RemoteException {
                return call(TRANSACTION_inDebugMode, data()).readInt() != 0;
            }
        }
    }
}
