// Stand-in for the maker's binder contract of the "OPPO" service: the methods OppoAdditionalService
// implements, with a Stub and Proxy whose transaction codes follow the declaration order.
package android.os;

import java.util.Map;

/**
 * Stub.asInterface returns the Stub itself when the binder belongs to this process and otherwise
 * wraps the binder in Proxy. Each Proxy method starts a parcel with the interface token, writes
 * its arguments in declaration order, and sends it through call, which recycles the request and
 * throws any exception carried in the reply's header. Stub.onTransact checks the token on every
 * call code, reads the arguments back in the same order, runs the implementation and writes an
 * empty exception header ahead of any result. Booleans travel as int 1 or 0, maps are read with
 * the Stub's class loader, and unknown codes go to Binder.
 */
public interface IOplusService extends IInterface {
    void startSensorLog(boolean isOutPutFile) throws RemoteException;

    void stopSensorLog() throws RemoteException;

    boolean openFlashLight() throws RemoteException;

    boolean closeFlashLight() throws RemoteException;

    String getFlashLightState() throws RemoteException;

    boolean iScoreLogServiceRunning() throws RemoteException;

    void StartLogCoreService() throws RemoteException;

    void unbindCoreLogService() throws RemoteException;

    void assertKernelPanic() throws RemoteException;

    String getOplusLogInfoString(int mode) throws RemoteException;

    void deleteSystemLogFile() throws RemoteException;

    boolean copyFileForDcs(String src, String dst) throws RemoteException;

    void deleteFileForDcs(String path) throws RemoteException;

    void startOplusFileEncodeHelperService() throws RemoteException;

    void unbindOplusFileEncodeHelperService() throws RemoteException;

    boolean copyFile(String dest, String src) throws RemoteException;

    boolean deleteFile(String fileName) throws RemoteException;

    void sendOnStampEvent(String stampId, Map stampMap) throws RemoteException;

    void sendDeleteStampId(String stampId) throws RemoteException;

    void sendQualityDCSEvent(String eventTag, Map eventMap) throws RemoteException;

    abstract class Stub extends Binder implements IOplusService {
        private static final String DESCRIPTOR = "android.os.IOplusService";
        static final int TRANSACTION_startSensorLog = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopSensorLog = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_openFlashLight = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_closeFlashLight = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getFlashLightState = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_iScoreLogServiceRunning = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_StartLogCoreService = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_unbindCoreLogService = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_assertKernelPanic = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getOplusLogInfoString = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_deleteSystemLogFile = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_copyFileForDcs = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_deleteFileForDcs = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_startOplusFileEncodeHelperService = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_unbindOplusFileEncodeHelperService = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_copyFile = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_deleteFile = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_sendOnStampEvent = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_sendDeleteStampId = FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_sendQualityDCSEvent = FIRST_CALL_TRANSACTION + 19;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOplusService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOplusService ? (IOplusService) local : new Proxy(obj);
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
                case TRANSACTION_startSensorLog:
                    startSensorLog(data.readInt() != 0);
                    break;
                case TRANSACTION_stopSensorLog:
                    stopSensorLog();
                    break;
                case TRANSACTION_openFlashLight: {
                    boolean result = openFlashLight();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_closeFlashLight: {
                    boolean result = closeFlashLight();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getFlashLightState: {
                    String result = getFlashLightState();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_iScoreLogServiceRunning: {
                    boolean result = iScoreLogServiceRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_StartLogCoreService:
                    StartLogCoreService();
                    break;
                case TRANSACTION_unbindCoreLogService:
                    unbindCoreLogService();
                    break;
                case TRANSACTION_assertKernelPanic:
                    assertKernelPanic();
                    break;
                case TRANSACTION_getOplusLogInfoString: {
                    String result = getOplusLogInfoString(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_deleteSystemLogFile:
                    deleteSystemLogFile();
                    break;
                case TRANSACTION_copyFileForDcs: {
                    boolean result = copyFileForDcs(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deleteFileForDcs:
                    deleteFileForDcs(data.readString());
                    break;
                case TRANSACTION_startOplusFileEncodeHelperService:
                    startOplusFileEncodeHelperService();
                    break;
                case TRANSACTION_unbindOplusFileEncodeHelperService:
                    unbindOplusFileEncodeHelperService();
                    break;
                case TRANSACTION_copyFile: {
                    boolean result = copyFile(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deleteFile: {
                    boolean result = deleteFile(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_sendOnStampEvent:
                    sendOnStampEvent(data.readString(), data.readHashMap(getClass().getClassLoader()));
                    break;
                case TRANSACTION_sendDeleteStampId:
                    sendDeleteStampId(data.readString());
                    break;
                case TRANSACTION_sendQualityDCSEvent:
                    sendQualityDCSEvent(data.readString(), data.readHashMap(getClass().getClassLoader()));
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IOplusService {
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
            public void startSensorLog(boolean isOutPutFile) throws RemoteException {
                Parcel data = data();
                data.writeInt(isOutPutFile ? 1 : 0);
                call(TRANSACTION_startSensorLog, data);
            }

            @Override
            public void stopSensorLog() throws RemoteException {
                call(TRANSACTION_stopSensorLog, data());
            }

            @Override
            public boolean openFlashLight() throws RemoteException {
                return call(TRANSACTION_openFlashLight, data()).readInt() != 0;
            }

            @Override
            public boolean closeFlashLight() throws RemoteException {
                return call(TRANSACTION_closeFlashLight, data()).readInt() != 0;
            }

            @Override
            public String getFlashLightState() throws RemoteException {
                return call(TRANSACTION_getFlashLightState, data()).readString();
            }

            @Override
            public boolean iScoreLogServiceRunning() throws RemoteException {
                return call(TRANSACTION_iScoreLogServiceRunning, data()).readInt() != 0;
            }

            @Override
            public void StartLogCoreService() throws RemoteException {
                call(TRANSACTION_StartLogCoreService, data());
            }

            @Override
            public void unbindCoreLogService() throws RemoteException {
                call(TRANSACTION_unbindCoreLogService, data());
            }

            @Override
            public void assertKernelPanic() throws RemoteException {
                call(TRANSACTION_assertKernelPanic, data());
            }

            @Override
            public String getOplusLogInfoString(int mode) throws RemoteException {
                Parcel data = data();
                data.writeInt(mode);
                return call(TRANSACTION_getOplusLogInfoString, data).readString();
            }

            @Override
            public void deleteSystemLogFile() throws RemoteException {
                call(TRANSACTION_deleteSystemLogFile, data());
            }

            @Override
            public boolean copyFileForDcs(String src, String dst) throws RemoteException {
                Parcel data = data();
                data.writeString(src);
                data.writeString(dst);
                return call(TRANSACTION_copyFileForDcs, data).readInt() != 0;
            }

            @Override
            public void deleteFileForDcs(String path) throws RemoteException {
                Parcel data = data();
                data.writeString(path);
                call(TRANSACTION_deleteFileForDcs, data);
            }

            @Override
            public void startOplusFileEncodeHelperService() throws RemoteException {
                call(TRANSACTION_startOplusFileEncodeHelperService, data());
            }

            @Override
            public void unbindOplusFileEncodeHelperService() throws RemoteException {
                call(TRANSACTION_unbindOplusFileEncodeHelperService, data());
            }

            @Override
            public boolean copyFile(String dest, String src) throws RemoteException {
                Parcel data = data();
                data.writeString(dest);
                data.writeString(src);
                return call(TRANSACTION_copyFile, data).readInt() != 0;
            }

            @Override
            public boolean deleteFile(String fileName) throws RemoteException {
                Parcel data = data();
                data.writeString(fileName);
                return call(TRANSACTION_deleteFile, data).readInt() != 0;
            }

            @Override
            public void sendOnStampEvent(String stampId, Map stampMap) throws RemoteException {
                Parcel data = data();
                data.writeString(stampId);
                data.writeMap(stampMap);
                call(TRANSACTION_sendOnStampEvent, data);
            }

            @Override
            public void sendDeleteStampId(String stampId) throws RemoteException {
                Parcel data = data();
                data.writeString(stampId);
                call(TRANSACTION_sendDeleteStampId, data);
            }

            @Override
            public void sendQualityDCSEvent(String eventTag, Map eventMap) throws RemoteException {
                Parcel data = data();
                data.writeString(eventTag);
                data.writeMap(eventMap);
                call(TRANSACTION_sendQualityDCSEvent, data);
            }
        }
    }
}
