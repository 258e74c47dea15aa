/*
 * Carries one folder listing entry across a binder call. writeToParcel writes type, path and size
 * in that order, and the private parcel constructor reads them back in the same order, so the two
 * must change together.
 */
package com.coloros.exsystemservice.appdata;

import android.os.Parcel;
import android.os.Parcelable;

/** One entry of a folder listing: its type (4 folder, 8 file), absolute path and size in bytes. */
public class FileWrapper implements Parcelable {
    private final int type;
    private final String path;
    private final long size;

    public FileWrapper(int type, String path, long size) {
        this.type = type;
        this.path = path;
        this.size = size;
    }

    /**
     * The reads run as constructor arguments, which Java evaluates left to right, so they match
     * the int, string, long order of writeToParcel.
     */
    private FileWrapper(Parcel in) {
        this(in.readInt(), in.readString(), in.readLong());
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeLong(size);
    }

    public static final Creator<FileWrapper> CREATOR = new Creator<FileWrapper>() {
        @Override
        public FileWrapper createFromParcel(Parcel in) {
            return new FileWrapper(in);
        }

        @Override
        public FileWrapper[] newArray(int size) {
            return new FileWrapper[size];
        }
    };
}
