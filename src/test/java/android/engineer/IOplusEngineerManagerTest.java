/*
 * Checks the engineer manager's binder stub in one process. InProcessBinders.implementation gives
 * an instance of the stub class whose methods Mockito can stub. call() sends a transaction with a
 * code and arguments, and its result is read as the reply. Each assertion pairs a transaction code
 * with the method it must reach and the reply type it must write. A last check sends
 * INTERFACE_TRANSACTION and expects the descriptor back.
 */
package android.engineer;

import static com.coloros.exsystemservice.InProcessBinders.call;
import static com.coloros.exsystemservice.InProcessBinders.implementation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transactions written as the engineer manager's callers write them. */
@RunWith(RobolectricTestRunner.class)
public class IOplusEngineerManagerTest {
    private static final String DESCRIPTOR = "android.engineer.IOplusEngineerManager";

    @Test
    public void transactionsReachTheManagerWithTheirArguments() throws RemoteException {
        IOplusEngineerManager.EngineerManagerStub service =
                implementation(IOplusEngineerManager.EngineerManagerStub.class);
        doReturn("1.0").when(service).getVersion();
        doReturn(new byte[] {1, 2}).when(service).readData(3, 4);
        // checkItem is overloaded: this stub is the byte-array form, and a later stub covers the
        // boolean and int-array form.
        doReturn(true).when(service).checkItem(new byte[] {9}, 5);
        doReturn(77L).when(service).getTimestamp(6);
        doReturn(8).when(service).runTest(1, 2, 3L, 4L, 5, true, 6);
        doReturn(true).when(service).checkItem(true, 1, 2, 3, new int[] {4}, new int[] {5},
                new int[] {6}, new int[] {7});
        doReturn(2.5).when(service).readSensor(1);

        assertEquals("1.0", call(service, DESCRIPTOR, 1).readString());
        assertArrayEquals(new byte[] {1, 2}, call(service, DESCRIPTOR, 9, 3, 4).createByteArray());
        // A boolean result comes back in the reply as an int, 1 for true.
        assertEquals(1, call(service, DESCRIPTOR, 21, new byte[] {9}, 5).readInt());
        // The reply is not read here; verify checks that both strings reached setProperty
        // unchanged.
        call(service, DESCRIPTOR, 22, "key", "value");
        verify(service).setProperty("key", "value");
        assertEquals(77L, call(service, DESCRIPTOR, 29, 6).readLong());
        assertEquals(8, call(service, DESCRIPTOR, 44, 1, 2, 3L, 4L, 5, true, 6).readInt());
        assertEquals(1, call(service, DESCRIPTOR, 47, true, 1, 2, 3, new int[] {4},
                new int[] {5}, new int[] {6}, new int[] {7}).readInt());
        // A delta of 0 demands the exact double.
        assertEquals(2.5, call(service, DESCRIPTOR, 55, 1).readDouble(), 0);
        Parcel reply = Parcel.obtain();
        // The stub answers INTERFACE_TRANSACTION itself by writing its descriptor string.
        service.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
        assertEquals(DESCRIPTOR, reply.readString());
    }
}
