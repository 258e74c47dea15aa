/*
 * Defines a Binder service contract of 55 overloaded query and command methods, plus an abstract
 * stub that turns incoming transactions into calls on those methods. A caller's request arrives in
 * onTransact as a numeric code with a Parcel of arguments. Each code from 1 to 55 is bound to
 * exactly one method: the stub checks the interface token, reads the arguments in a fixed order,
 * calls the method, then writes a no-exception header followed by the result. Subclasses supply
 * every method body, so the stub only maps the wire format. Any caller must write arguments in the
 * same order and types as the matching case reads them.
 */
package android.engineer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Overloads share names but differ in parameter lists, so each needs its own transaction code in
 * the stub. Because the mapping is by code rather than by name, reordering or adding cases changes
 * which overload a given code reaches.
 */
public interface IOplusEngineerManager extends IInterface {
    /**
     * The four computeIndex overloads are reached through codes 27, 46, 43 and 42, taking one,
     * two, three and five arguments respectively.
     */
    int computeIndex(int value);

    int computeIndex(int first, int second);

    int computeIndex(int first, int second, int third);

    /**
     * The boolean does not cross the wire as its own type; the stub reads it as an int, and any
     * nonzero value becomes true.
     */
    int computeIndex(int first, int second, int third, boolean flag, int fourth);

    boolean checkItem(String name);

    boolean checkItem(int id, String name);

    boolean checkItem(byte[] data);

    boolean checkItem(byte[] data, int value);

    boolean checkItem(int id, byte[] data, int value);

    /**
     * The three int arrays are read from the Parcel after the two leading ints, in declaration
     * order (code 52). An array the caller wrote as null arrives here as null.
     */
    boolean checkItem(int first, int second, int[] firstValues, int[] secondValues, int[] thirdValues);

    /**
     * Reached by code 47, the longest argument list that uses arrays: a flag read as an int, then
     * three ints, then four int arrays, all taken strictly left to right.
     */
    boolean checkItem(boolean flag, int first, int second, int third, int[] firstValues, int[] secondValues, int[] thirdValues, int[] fourthValues);

    byte[] readData(int id);

    byte[] readData(int id, int value);

    int runTest(int first, int second, int third);

    int runTest(int first, int second, int third, int fourth);

    /**
     * The two long parameters sit between int parameters, so the caller must write 64-bit values
     * at exactly these positions (code 45). Writing ints there would shift every later read.
     */
    int runTest(int first, int second, long firstLong, long secondLong, int third, int fourth);

    int runTest(int first, int second, int third, int fourth, int fifth);

    int runTest(int first, int second, long firstLong, long secondLong, int third, boolean flag, int fourth);

    int runTest(int first, int second, int third, boolean flag, int fourth);

    int runTest(int first, int second, int third, int fourth, boolean flag, int fifth);

    int runTest(int first, int second, int third, int fourth, int fifth, boolean flag, int sixth, int seventh, int eighth);

    int queryValue(int first, int second, int third);

    int queryValue(int first, int second, int third, boolean flag, int fourth);

    /**
     * Reached by code 10. The byte array is read after the two ints and may be null if the caller
     * wrote a null array.
     */
    int writeData(int first, int second, byte[] data);

    byte[] dumpBuffer();

    byte[] dumpRegister();

    byte[] dumpTable();

    int getCounter();

    byte[] getBlob();

    /**
     * Of all the methods, only this result goes back as a double (code 55).
     */
    double readSensor(int id);

    int getSensorCount();

    /**
     * This result is written as a 64-bit long (code 29), unlike the int-valued getters.
     */
    long getTimestamp(int id);

    String getSerial();

    String getBuildId();

    String getModel();

    String getVersion();

    String getTag();

    String getRevision();

    String getLabel(int id);

    /**
     * Both strings are read in parameter order (code 23), and the returned string is written back
     * as is, null included.
     */
    String resolveAlias(String name, String value);

    int getLevel(int id);

    int getMode(int id);

    int getStatus(int id);

    int getSlot(int id);

    boolean isActive(int id);

    boolean isAvailable(int id);

    boolean isLocked(int id);

    boolean isSupported(int id);

    boolean isFeatureOn(String name);

    boolean verifyState(String name);

    boolean verifyState(int id, String name);

    boolean verifyState(int first, int second);

    boolean hasFeature(String name);

    boolean isReady();

    /**
     * This is the only void method. Code 22 replies with just the no-exception header and no
     * payload.
     */
    void setProperty(String key, String value);

    /**
     * Concrete services extend this class and implement the interface methods. The class itself
     * holds no state and only routes transactions to those methods.
     */
    public static abstract class EngineerManagerStub extends Binder implements IOplusEngineerManager {
        /**
         * The descriptor string passed here must match the one checked in every onTransact case
         * and returned for INTERFACE_TRANSACTION. Otherwise callers' interface checks fail.
         */
        public EngineerManagerStub() {
            // Registering this object as the local implementation for the descriptor lets an
            // in-process queryLocalInterface lookup return it directly. That skips parceling
            // altogether.
            attachInterface(this, "android.engineer.IOplusEngineerManager");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads its arguments with calls written directly in the method's argument
            // list. Java evaluates those left to right, so the Parcel is consumed in parameter
            // order. For example, code 9 reads the first int as id and the second as value.
            switch (code) {
                case 1:
                    // enforceInterface reads the caller's interface token first and throws if it
                    // does not match. That is why the argument reads must follow it rather than
                    // come before it.
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    String result = getVersion();
                    // The success header is written only after the method returns. A call that
                    // throws therefore never reaches this line, and the reply carries no result.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 2:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    byte[] result2 = getBlob();
                    reply.writeNoException();
                    reply.writeByteArray(result2);
                    return true;
                case 3:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    String result3 = getTag();
                    reply.writeNoException();
                    reply.writeString(result3);
                    return true;
                case 4:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // A null string written by the caller comes back from readString as null, so
                    // implementations of checkItem(String) can see null here.
                    boolean result4 = checkItem(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result4 ? 1 : 0);
                    return true;
                case 5:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    String result5 = getSerial();
                    reply.writeNoException();
                    reply.writeString(result5);
                    return true;
                case 6:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result6 = verifyState(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result6 ? 1 : 0);
                    return true;
                case 7:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    String result7 = getModel();
                    reply.writeNoException();
                    reply.writeString(result7);
                    return true;
                case 8:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result8 = hasFeature(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result8 ? 1 : 0);
                    return true;
                case 9:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // Two ints select the two-argument readData. Code 19 reaches the one-argument
                    // overload, so the code, not the argument count, picks the overload.
                    byte[] result9 = readData(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(result9);
                    return true;
                case 10:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // The byte array is read last, after both ints. createByteArray yields null
                    // when the caller wrote a null array.
                    int result10 = writeData(data.readInt(), data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result10);
                    return true;
                case 11:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    byte[] result11 = dumpRegister();
                    reply.writeNoException();
                    reply.writeByteArray(result11);
                    return true;
                case 12:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result12 = verifyState(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result12 ? 1 : 0);
                    return true;
                case 13:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    byte[] result13 = dumpBuffer();
                    reply.writeNoException();
                    reply.writeByteArray(result13);
                    return true;
                case 14:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // The result boolean is sent as int 1 or 0, the same encoding every
                    // boolean-returning case uses.
                    boolean result14 = checkItem(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result14 ? 1 : 0);
                    return true;
                case 15:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    byte[] result15 = dumpTable();
                    reply.writeNoException();
                    reply.writeByteArray(result15);
                    return true;
                case 16:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result16 = isFeatureOn(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result16 ? 1 : 0);
                    return true;
                case 17:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    String result17 = getRevision();
                    reply.writeNoException();
                    reply.writeString(result17);
                    return true;
                case 18:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    String result18 = getBuildId();
                    reply.writeNoException();
                    reply.writeString(result18);
                    return true;
                case 19:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    byte[] result19 = readData(data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(result19);
                    return true;
                case 20:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // Reads int, byte array, int in that order. Swapping any of these reads would
                    // misalign all later values in the Parcel.
                    boolean result20 = checkItem(data.readInt(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result20 ? 1 : 0);
                    return true;
                case 21:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result21 = checkItem(data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result21 ? 1 : 0);
                    return true;
                case 22:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // Both strings are consumed before the call. Because the method is void,
                    // nothing follows the header in the reply.
                    setProperty(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 23:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // The two strings are read in parameter order, and the returned string,
                    // possibly null, is written back directly.
                    String result22 = resolveAlias(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result22);
                    return true;
                case 24:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result23 = checkItem(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result23 ? 1 : 0);
                    return true;
                case 25:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result24 = verifyState(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result24 ? 1 : 0);
                    return true;
                case 26:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    String result25 = getLabel(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result25);
                    return true;
                case 27:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result26 = computeIndex(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result26);
                    return true;
                case 28:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result27 = isSupported(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result27 ? 1 : 0);
                    return true;
                case 29:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // The long result is written with writeLong, so the caller must read a 64-bit
                    // value here rather than an int.
                    long result28 = getTimestamp(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(result28);
                    return true;
                case 30:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result29 = getLevel(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result29);
                    return true;
                case 31:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result30 = getStatus(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result30);
                    return true;
                case 32:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result31 = getMode(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result31);
                    return true;
                case 33:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result32 = getSlot(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result32);
                    return true;
                case 34:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // The fourth int becomes the flag: a caller sending 2 or -1 gets the same true
                    // as sending 1. The fifth int follows it.
                    int result33 = runTest(data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result33);
                    return true;
                case 35:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result34 = runTest(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result34);
                    return true;
                case 36:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result35 = queryValue(data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result35);
                    return true;
                case 37:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result36 = queryValue(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result36);
                    return true;
                case 38:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // Nine values are read: five ints, a flag, then three ints. The flag is the
                    // sixth int in the Parcel, so a caller writing it as a boolean byte would
                    // misalign every later read.
                    int result37 = runTest(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result37);
                    return true;
                case 39:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result38 = runTest(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result38);
                    return true;
                case 40:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result39 = runTest(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result39);
                    return true;
                case 41:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result40 = runTest(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result40);
                    return true;
                case 42:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result41 = computeIndex(data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result41);
                    return true;
                case 43:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result42 = computeIndex(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result42);
                    return true;
                case 44:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // Two longs follow the first two ints, then an int, the flag and a final int.
                    // This differs from code 45 only by the flag inserted before the last int.
                    int result43 = runTest(data.readInt(), data.readInt(), data.readLong(), data.readLong(), data.readInt(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result43);
                    return true;
                case 45:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result44 = runTest(data.readInt(), data.readInt(), data.readLong(), data.readLong(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result44);
                    return true;
                case 46:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result45 = computeIndex(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result45);
                    return true;
                case 47:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // The flag is read first, before the three ints and four arrays. It is the
                    // only boolean taken from the front of an argument list in this switch.
                    boolean result46 = checkItem(data.readInt() != 0, data.readInt(), data.readInt(), data.readInt(), data.createIntArray(), data.createIntArray(), data.createIntArray(), data.createIntArray());
                    reply.writeNoException();
                    reply.writeInt(result46 ? 1 : 0);
                    return true;
                case 48:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result47 = isReady();
                    reply.writeNoException();
                    reply.writeInt(result47 ? 1 : 0);
                    return true;
                case 49:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result48 = isActive(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result48 ? 1 : 0);
                    return true;
                case 50:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result49 = isLocked(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result49 ? 1 : 0);
                    return true;
                case 51:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    boolean result50 = isAvailable(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result50 ? 1 : 0);
                    return true;
                case 52:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // Two ints, then three int arrays. The arrays may arrive null or with any
                    // length, since nothing here checks them before the call.
                    boolean result51 = checkItem(data.readInt(), data.readInt(), data.createIntArray(), data.createIntArray(), data.createIntArray());
                    reply.writeNoException();
                    reply.writeInt(result51 ? 1 : 0);
                    return true;
                case 53:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result52 = getCounter();
                    reply.writeNoException();
                    reply.writeInt(result52);
                    return true;
                case 54:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    int result53 = getSensorCount();
                    reply.writeNoException();
                    reply.writeInt(result53);
                    return true;
                case 55:
                    data.enforceInterface("android.engineer.IOplusEngineerManager");
                    // The double result is written with writeDouble, matching readSensor's return
                    // type. It is the only double in the reply stream.
                    double result54 = readSensor(data.readInt());
                    reply.writeNoException();
                    reply.writeDouble(result54);
                    return true;
                // This built-in code answers with the descriptor without calling enforceInterface,
                // so a caller can learn the interface name before knowing it.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("android.engineer.IOplusEngineerManager");
                    return true;
                default:
                    // Codes other than 1 through 55 and INTERFACE_TRANSACTION go to Binder's own
                    // handling, which covers the framework's reserved codes. For other
                    // unrecognized codes, that handling returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
