// Stand-in for the maker's wake-lock record Parcelable: the wake lock's tag, the package holding it
// and when it was acquired (wall clock, ms).
package com.oplus.app;

import android.os.Parcel;
import android.os.Parcelable;

public class OplusWakeLockInfo implements Parcelable {
    public String tag;
    public String packageName;
    public long time;

    public OplusWakeLockInfo(String tag, String packageName, long time) {
        this.tag = tag;
        this.packageName = packageName;
        this.time = time;
    }

    private OplusWakeLockInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeString(packageName);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OplusWakeLockInfo> CREATOR = new Creator<OplusWakeLockInfo>() {
        @Override
        public OplusWakeLockInfo createFromParcel(Parcel in) {
            return new OplusWakeLockInfo(in);
        }

        @Override
        public OplusWakeLockInfo[] newArray(int size) {
            return new OplusWakeLockInfo[size];
        }
    };
}
