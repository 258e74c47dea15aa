// Stand-in for the maker's binder contract of the "OPPO" service: the methods OppoAdditionalService
// implements, with Stub.asInterface for in-process callers.
package android.os;

import java.util.Map;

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

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOplusService asInterface(IBinder obj) {
            return obj == null ? null : (IOplusService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
