// Stand-in for the maker's engineer-mode contract: the engineer-mode app's service that runs a shell command.
package android.engineer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEngineerRemoteService extends IInterface {
    String DESCRIPTOR = "android.engineer.IEngineerRemoteService";

    void execute(IEngineerCommand command, IEngineerCommandCallback callback) throws RemoteException;

    abstract class IEngineerRemoteServiceStub extends Binder implements IEngineerRemoteService {
        public IEngineerRemoteServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEngineerRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IEngineerRemoteService ? (IEngineerRemoteService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == FIRST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
                IEngineerCommand command = data.readInt() != 0 ? IEngineerCommand.CREATOR.createFromParcel(data) : null;
                execute(command, IEngineerCommandCallback.IEngineerCommandCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEngineerRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void execute(IEngineerCommand command, IEngineerCommandCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (command != null) {
                        data.writeInt(1);
                        command.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
