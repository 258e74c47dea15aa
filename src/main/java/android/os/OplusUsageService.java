/*
 * Declares a remote contract of 51 operations and a Binder stub that receives them from other
 * processes. The operations are integer and string getters, UID checks that return true or false,
 * paired-integer range queries that return string lists, and path-based byte-array reads, writes
 * and file moves. A caller puts the interface token and then the arguments into a Parcel and sends
 * it under a transaction code from 1 to 51. onTransact checks the token, reads the arguments in
 * the declared order, calls the matching abstract method of a concrete subclass, and writes a
 * no-exception header followed by the result. The Parcel is read in sequence and has no field
 * names, so the sending side must match each code's argument order and types exactly.
 */
package android.os;

import java.util.List;

/**
 * Each method here is paired with exactly one transaction code in the stub's switch. The codes do
 * not follow declaration order, so renaming, reordering or retyping a method means changing its
 * case and the sending side together.
 */
public interface OplusUsageService extends IInterface {
    /**
     * Served as code 6 with no arguments; the reply is the no-exception header followed by one
     * int.
     */
    int getVersion();

    /**
     * Served as code 43; the reply carries a string written with writeString, so a null return is
     * also encoded rather than rejected.
     */
    String getMcsConnectId();

    int getState();

    int getPriority();

    int getTimeout();

    int getFlags();

    String getLabel();

    int getStatus();

    int getCount();

    /**
     * Served as code 44; one string is read as the path, and the int result is written back
     * unchanged, so any negative or sentinel value the implementation chooses reaches the caller
     * as is.
     */
    int getFileSize(String path);

    List<String> getTrackedPackages();

    List<String> getActivePackages();

    List<String> getRecentPackages();

    List<String> getInstalledPackages();

    /**
     * Served as code 7; the first int read becomes i and the second becomes i2, because Java
     * evaluates call arguments left to right.
     */
    List<String> getRecordsInRange(int i, int i2);

    List<String> getHistory(int i, int i2);

    List<String> getTopApps(int i, int i2);

    String getPackageForUid(int i);

    int getUidByPackage(String str);

    boolean hasPolicy(String str, String str2);

    /**
     * Served as code 10; content is read before dateTime, and the result travels as 1 for true or
     * 0 for false.
     */
    boolean writeAppUsageRecord(String content, String dateTime);

    /**
     * Served as code 36; three strings are read in parameter order, and the boolean result is sent
     * as 1 or 0.
     */
    boolean isAllowedFor(String str, String str2, String str3);

    boolean isUidTracked(int i);

    boolean isUidActive(int i);

    boolean isUidMonitored(int i);

    boolean isUidInForeground(int i);

    boolean isUidRestricted(int i);

    boolean isUidWhitelisted(int i);

    boolean isUidSuspended(int i);

    boolean isUidLimited(int i);

    int getSampleRate();

    int getLimit();

    int getRetention();

    int getMode();

    int getCapacity();

    void recordEvent(int i, String str);

    /**
     * Served as code 46, which makes six sequential reads: uid, path, offset, an int that becomes
     * append when it is nonzero, length, then the byte array. Any nonzero int means append, so a
     * sender writing 2 or -1 gets the same result as 1.
     */
    int saveOplusFile(int uid, String path, int offset, boolean append, int length, byte[] content);

    /**
     * Served as code 30; the trailing int is read after the byte array, so the sender must write
     * the string, the array and then the int.
     */
    int saveBlob(String str, byte[] bArr, int i);

    /**
     * Served as code 45; the reads are path, offset and then length, and the returned array is
     * written whole with writeByteArray.
     */
    byte[] readOplusFile(String path, int offset, int length);

    /**
     * Served as code 47; deleteSource arrives as an int, and any nonzero value selects true.
     */
    int importFile(String sourcePath, String targetPath, boolean deleteSource);

    boolean recordMcsConnectId(String connectId);

    boolean deleteFile(String path);

    boolean copyFiles(String sourceDir, String targetDir, boolean deleteSource);

    boolean restoreFiles(String sourceDir, String targetDir, boolean deleteSource);

    List<String> getUsageRange(int i, int i2);

    List<String> getEventsRange(int i, int i2);

    List<String> getStatsRange(int i, int i2);

    /**
     * Served as code 29; one string and two ints are read in order, and the byte array result is
     * written back directly.
     */
    byte[] getSnapshot(String str, int i, int i2);

    /**
     * Served as code 39; it takes the same three-string shape as isAllowedFor but has its own
     * code, so the two cannot be swapped on the wire.
     */
    boolean hasPermission(String str, String str2, String str3);

    /**
     * Served as code 48; deleteSource is decoded from an int the same way as for importFile, but
     * the boolean result is reduced to 1 or 0.
     */
    boolean exportFile(String sourcePath, String targetPath, boolean deleteSource);

    /**
     * Served as code 22; nothing is read after the token, and the reply holds only the
     * no-exception header.
     */
    void reset();

    /**
     * Abstract server side of the contract: a subclass supplies every interface method, and this
     * class turns incoming Parcels into calls on them.
     */
    public static abstract class OplusUsageServiceStub extends Binder implements OplusUsageService {
        /**
         * Registering the descriptor with attachInterface lets a same-process lookup through
         * queryLocalInterface return this object directly instead of going through a Parcel round
         * trip.
         */
        public OplusUsageServiceStub() {
            attachInterface(this, "android.os.IOplusUsageService");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // The stub is its own Binder, so the object handed to other processes is the same one
            // that dispatches their transactions.
            return this;
        }

        /**
         * Returns true when a code is handled here; for any other code it returns whatever the
         * Binder base class decides. An exception thrown by an implementation leaves this method
         * before writeNoException, so no success header is written for that call.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the switch and without enforceInterface,
            // because a caller uses it to learn the descriptor and its Parcel carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("android.os.IOplusUsageService");
                return true;
            }
            // The case bodies repeat one order: check the token, read the arguments, call the
            // method, write the header, and then write the result. The header must come before the
            // result, because the reading side checks the header first.
            switch (code) {
                case 1:
                    // enforceInterface consumes the token at the head of the Parcel and throws a
                    // SecurityException when it does not match the descriptor, so it must run
                    // before any argument is read.
                    data.enforceInterface("android.os.IOplusUsageService");
                    // recordEvent returns nothing, so only the header is written; the int is read
                    // before the string.
                    recordEvent(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // A list result is written after the header with writeStringList, which the
                    // receiving side reads back as a list of strings.
                    List<String> _result = getTrackedPackages();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                case 3:
                    data.enforceInterface("android.os.IOplusUsageService");
                    List<String> _result2 = getActivePackages();
                    reply.writeNoException();
                    reply.writeStringList(_result2);
                    return true;
                case 4:
                    data.enforceInterface("android.os.IOplusUsageService");
                    List<String> _result3 = getRecentPackages();
                    reply.writeNoException();
                    reply.writeStringList(_result3);
                    return true;
                case 5:
                    data.enforceInterface("android.os.IOplusUsageService");
                    List<String> _result4 = getInstalledPackages();
                    reply.writeNoException();
                    reply.writeStringList(_result4);
                    return true;
                case 6:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result5 = getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result5);
                    return true;
                case 7:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // Both readInt calls sit in one argument list, and left-to-right evaluation
                    // sends the first int on the wire to the first parameter.
                    List<String> _result6 = getRecordsInRange(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(_result6);
                    return true;
                case 8:
                    data.enforceInterface("android.os.IOplusUsageService");
                    List<String> _result7 = getHistory(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(_result7);
                    return true;
                case 9:
                    data.enforceInterface("android.os.IOplusUsageService");
                    List<String> _result8 = getTopApps(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(_result8);
                    return true;
                case 10:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result9 = writeAppUsageRecord(data.readString(), data.readString());
                    reply.writeNoException();
                    // Booleans have no dedicated write here; true becomes 1 and false becomes 0,
                    // so the reading side must test the int against zero.
                    reply.writeInt(_result9 ? 1 : 0);
                    return true;
                case 11:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result10 = getCount();
                    reply.writeNoException();
                    reply.writeInt(_result10);
                    return true;
                case 12:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result11 = getState();
                    reply.writeNoException();
                    reply.writeInt(_result11);
                    return true;
                case 13:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result12 = isUidTracked(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result12 ? 1 : 0);
                    return true;
                case 14:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result13 = isUidActive(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result13 ? 1 : 0);
                    return true;
                case 15:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result14 = getMode();
                    reply.writeNoException();
                    reply.writeInt(_result14);
                    return true;
                case 16:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result15 = getLimit();
                    reply.writeNoException();
                    reply.writeInt(_result15);
                    return true;
                case 17:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result16 = isUidRestricted(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result16 ? 1 : 0);
                    return true;
                case 18:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result17 = isUidWhitelisted(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result17 ? 1 : 0);
                    return true;
                case 19:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result18 = getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result18);
                    return true;
                case 20:
                    data.enforceInterface("android.os.IOplusUsageService");
                    List<String> _result19 = getStatsRange(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(_result19);
                    return true;
                case 21:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result20 = hasPolicy(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result20 ? 1 : 0);
                    return true;
                case 22:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // reset has no arguments and no result; the reply is just the header that
                    // tells the caller the call completed.
                    reset();
                    reply.writeNoException();
                    return true;
                case 23:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result21 = getFlags();
                    reply.writeNoException();
                    reply.writeInt(_result21);
                    return true;
                case 24:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result22 = getTimeout();
                    reply.writeNoException();
                    reply.writeInt(_result22);
                    return true;
                case 25:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result23 = getPriority();
                    reply.writeNoException();
                    reply.writeInt(_result23);
                    return true;
                case 26:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result24 = isUidMonitored(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result24 ? 1 : 0);
                    return true;
                case 27:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result25 = isUidInForeground(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result25 ? 1 : 0);
                    return true;
                case 28:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result26 = isUidSuspended(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result26 ? 1 : 0);
                    return true;
                case 29:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // The string, the first int and the second int are read in that order; a byte
                    // array result is written with writeByteArray, which records its length before
                    // the bytes.
                    byte[] _result27 = getSnapshot(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(_result27);
                    return true;
                case 30:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // createByteArray reads a length-prefixed array and allocates a new one, so
                    // the int after it is read only once the whole array has been consumed.
                    int _result28 = saveBlob(data.readString(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result28);
                    return true;
                case 31:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // The int is passed as a UID, and the string result, including null, is
                    // written as is.
                    String _result29 = getPackageForUid(data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result29);
                    return true;
                case 32:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result30 = getUidByPackage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result30);
                    return true;
                case 33:
                    data.enforceInterface("android.os.IOplusUsageService");
                    String _result31 = getLabel();
                    reply.writeNoException();
                    reply.writeString(_result31);
                    return true;
                case 34:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result32 = isUidLimited(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result32 ? 1 : 0);
                    return true;
                case 35:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result33 = getRetention();
                    reply.writeNoException();
                    reply.writeInt(_result33);
                    return true;
                case 36:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result34 = isAllowedFor(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result34 ? 1 : 0);
                    return true;
                case 37:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result35 = getSampleRate();
                    reply.writeNoException();
                    reply.writeInt(_result35);
                    return true;
                case 38:
                    data.enforceInterface("android.os.IOplusUsageService");
                    List<String> _result36 = getEventsRange(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(_result36);
                    return true;
                case 39:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result37 = hasPermission(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result37 ? 1 : 0);
                    return true;
                case 40:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result38 = getCapacity();
                    reply.writeNoException();
                    reply.writeInt(_result38);
                    return true;
                case 41:
                    data.enforceInterface("android.os.IOplusUsageService");
                    List<String> _result39 = getUsageRange(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(_result39);
                    return true;
                case 42:
                    data.enforceInterface("android.os.IOplusUsageService");
                    boolean _result40 = recordMcsConnectId(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result40 ? 1 : 0);
                    return true;
                case 43:
                    data.enforceInterface("android.os.IOplusUsageService");
                    String _result41 = getMcsConnectId();
                    reply.writeNoException();
                    reply.writeString(_result41);
                    return true;
                case 44:
                    data.enforceInterface("android.os.IOplusUsageService");
                    int _result42 = getFileSize(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result42);
                    return true;
                case 45:
                    data.enforceInterface("android.os.IOplusUsageService");
                    byte[] _result43 = readOplusFile(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(_result43);
                    return true;
                case 46:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // Trace of a call with uid 1000, path "a", offset 0, flag 1, length 4 and a
                    // 4-byte array. The reads assign 1000, "a", 0, true, 4 and the array to the
                    // six parameters in that order. The returned int is then written after the
                    // header.
                    int _result44 = saveOplusFile(data.readInt(), data.readString(), data.readInt(), data.readInt() != 0, data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result44);
                    return true;
                case 47:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // Unlike exportFile, copyFiles and restoreFiles, importFile returns an
                    // int. Its reply therefore carries the raw value rather than a 1 or 0 flag.
                    int _result45 = importFile(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result45);
                    return true;
                case 48:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // The source path is read first and then the target path, and any nonzero int
                    // sets deleteSource. Only the boolean outcome comes back, as 1 or 0.
                    boolean _result46 = exportFile(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result46 ? 1 : 0);
                    return true;
                case 49:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // A single path string is read; the 1 or 0 reply is the only sign of whether
                    // the deletion took effect.
                    boolean _result47 = deleteFile(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result47 ? 1 : 0);
                    return true;
                case 50:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // Same argument layout as code 48: source directory, target directory, then an
                    // int flag where nonzero means true.
                    boolean _result48 = copyFiles(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result48 ? 1 : 0);
                    return true;
                case 51:
                    data.enforceInterface("android.os.IOplusUsageService");
                    // Shares code 50's argument layout and result encoding, so the two calls
                    // differ on the wire only by their transaction code.
                    boolean _result49 = restoreFiles(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result49 ? 1 : 0);
                    return true;
                default:
                    // Codes outside 1 to 51, other than the descriptor query, fall through to
                    // Binder's default handling, which decides the return value for standard codes
                    // and unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
