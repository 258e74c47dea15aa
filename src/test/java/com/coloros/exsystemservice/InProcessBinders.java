package com.coloros.exsystemservice;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder contracts served in the test's own process. */
public final class InProcessBinders {
    private InProcessBinders() {
    }

    /** An implementation of a Stub (its own code runs; its abstract calls are recorded). */
    public static <T> T implementation(Class<T> stub) {
        return mock(stub, withSettings().useConstructor().defaultAnswer(CALLS_REAL_METHODS));
    }

    /**
     * A two-way transaction written as a caller writes it (booleans as ints); returns the reply
     * after its exception header.
     */
    public static Parcel call(IBinder binder, String descriptor, int code, Object... args)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        for (Object arg : args) {
            if (arg instanceof Integer || arg instanceof Boolean) {
                data.writeInt(arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : (Integer) arg);
            } else if (arg instanceof Long) {
                data.writeLong((Long) arg);
            } else if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof byte[]) {
                data.writeByteArray((byte[]) arg);
            } else if (arg instanceof int[]) {
                data.writeIntArray((int[]) arg);
            } else {
                data.writeStrongBinder((IBinder) arg);
            }
        }
        binder.transact(code, data, reply, 0);
        reply.readException();
        return reply;
    }

    /** The binder as another process sees it: no local interface, every call a transaction. */
    public static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }
}
