/*
 * Defines a Binder interface for a power monitor that records alarm and wake-lock entries, answers
 * queries for those entries over a time window, and exposes start, stop, enable, event, version
 * and config calls. The nested Stub is the receiving side: a service subclasses it and implements
 * the methods. Each incoming transaction is then decoded by its number into one of those calls.
 * Transaction codes 1 to 11 and the descriptor string are the wire contract, so any change here
 * must match the sending side exactly.
 */
package com.oplus.os;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.app.OplusAlarmInfo;
import com.oplus.app.OplusWakeLockInfo;

import java.util.List;

public interface OplusPowerMonitor extends IInterface {
    void addAlarmInfo(OplusAlarmInfo oplusAlarmInfo);

    void addWakeLockInfo(OplusWakeLockInfo oplusWakeLockInfo);

    List<OplusAlarmInfo> getAlarmInfos(long startTime, long endTime);

    String getConfig();

    String getVersion();

    List<OplusWakeLockInfo> getWakeLockInfos(long startTime, long endTime);

    void notifyEvent(int event, String data);

    void removeWakeLockInfo(OplusWakeLockInfo oplusWakeLockInfo);

    void setEnabled(boolean enabled);

    void start();

    void stop();

    /**
     * Base class for implementations. Constructing it registers the object under the descriptor,
     * so a caller in the same process can get the object back through queryLocalInterface.
     */
    public static abstract class Stub extends Binder implements OplusPowerMonitor {

        public Stub() {
            attachInterface(this, "com.oplus.os.IOplusPowerMonitor");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the descriptor query. It skips the switch and is answered
            // at the end by writing the descriptor string.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    // Codes 1, 2, 3, 6, 7, 9 and 10 write nothing to reply, so the caller gets
                    // back no result and no exception status. Codes 4, 5, 8 and 11 write the
                    // no-exception marker first and then the value.
                    case 1:
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        start();
                        return true;
                    case 2:
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        // Arguments are read in wire order, the int event first and then the
                        // string, because Java evaluates call arguments left to right.
                        notifyEvent(data.readInt(), data.readString());
                        return true;
                    case 3:
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        stop();
                        return true;
                    case 4: {
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        String version = getVersion();
                        reply.writeNoException();
                        reply.writeString(version);
                        return true;
                    }
                    case 5: {
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        String config = getConfig();
                        reply.writeNoException();
                        reply.writeString(config);
                        return true;
                    }
                    case 6:
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        // The flag travels as an int, and any nonzero value enables, not only 1.
                        setEnabled(data.readInt() != 0);
                        return true;
                    case 7:
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        // A nullable parcelable arrives as a presence int followed by its fields.
                        // A 0 gives null; for example, a 1 followed by the alarm's fields makes
                        // the creator build a new OplusAlarmInfo.
                        addAlarmInfo(data.readInt() != 0 ? OplusAlarmInfo.CREATOR.createFromParcel(data) : null);
                        return true;
                    case 8: {
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        // The first long read is startTime and the second is endTime, which
                        // matches the parameter order of getAlarmInfos.
                        List<OplusAlarmInfo> alarmInfos = getAlarmInfos(data.readLong(), data.readLong());
                        reply.writeNoException();
                        reply.writeTypedList(alarmInfos);
                        return true;
                    }
                    case 9:
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        addWakeLockInfo(data.readInt() != 0 ? OplusWakeLockInfo.CREATOR.createFromParcel(data) : null);
                        return true;
                    case 10:
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        removeWakeLockInfo(data.readInt() != 0 ? OplusWakeLockInfo.CREATOR.createFromParcel(data) : null);
                        return true;
                    case 11: {
                        data.enforceInterface("com.oplus.os.IOplusPowerMonitor");
                        List<OplusWakeLockInfo> wakeLockInfos = getWakeLockInfos(data.readLong(), data.readLong());
                        reply.writeNoException();
                        reply.writeTypedList(wakeLockInfos);
                        return true;
                    }
                    default:
                        // Unknown codes fall back to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString("com.oplus.os.IOplusPowerMonitor");
            return true;
        }
    }
}
