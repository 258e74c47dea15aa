// Stand-in for the maker's alarm record Parcelable: the package that set the alarm, the alarm type
// (AlarmManager's RTC_WAKEUP 0, RTC 1, ELAPSED_REALTIME_WAKEUP 2, ELAPSED_REALTIME 3) and when it
// went off (wall clock, ms).
package com.oplus.app;

import android.os.Parcel;
import android.os.Parcelable;

public class OplusAlarmInfo implements Parcelable {
    public String packageName;
    public int type;
    public long time;

    public OplusAlarmInfo(String packageName, int type, long time) {
        this.packageName = packageName;
        this.type = type;
        this.time = time;
    }

    private OplusAlarmInfo(Parcel in) {
        this(in.readString(), in.readInt(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(type);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OplusAlarmInfo> CREATOR = new Creator<OplusAlarmInfo>() {
        @Override
        public OplusAlarmInfo createFromParcel(Parcel in) {
            return new OplusAlarmInfo(in);
        }

        @Override
        public OplusAlarmInfo[] newArray(int size) {
            return new OplusAlarmInfo[size];
        }
    };
}
