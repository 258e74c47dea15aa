/*
 * Carries one background-stream config (version, filter name, on/off switch and package list)
 * between processes as a Parcelable, and is the value BackgroundStreamConfigManager reads and
 * writes as XML. writeToParcel and the Parcel constructor must keep the same field order: int,
 * string, byte, string list. The default constructor leaves version 0, filterName null and the
 * switch false, with an empty list.
 */
package com.oplus.backgroundstream;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class OplusBackgroudStreamRUSConfig implements Parcelable {
    private int version;
    private String filterName;
    private boolean bgStreamSwitch;
    /**
     * No setter exists; readers fill it through getPkgList, which returns the stored list itself.
     */
    private List<String> pkgList;

    public static final Creator<OplusBackgroudStreamRUSConfig> CREATOR = new Creator<OplusBackgroudStreamRUSConfig>() {
        @Override
        public OplusBackgroudStreamRUSConfig createFromParcel(Parcel in) {
            return new OplusBackgroudStreamRUSConfig(in);
        }

        @Override
        public OplusBackgroudStreamRUSConfig[] newArray(int size) {
            return new OplusBackgroudStreamRUSConfig[size];
        }
    };

    public OplusBackgroudStreamRUSConfig() {
        pkgList = new ArrayList<>();
    }

    protected OplusBackgroudStreamRUSConfig(Parcel in) {
        version = in.readInt();
        filterName = in.readStringNoHelper();
        // The switch travels as one byte, 1 for true and 0 for false; any nonzero byte reads as
        // true.
        bgStreamSwitch = in.readByte() != 0;
        // A list written as null comes back null here, unlike the default constructor, which
        // always allocates one.
        pkgList = in.createStringArrayList();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public boolean getBgStreamSwitch() {
        return bgStreamSwitch;
    }

    public void setBgStreamSwitch(boolean bgStreamSwitch) {
        this.bgStreamSwitch = bgStreamSwitch;
    }

    public List<String> getPkgList() {
        return pkgList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeStringNoHelper(filterName);
        dest.writeByte((byte) (bgStreamSwitch ? 1 : 0));
        dest.writeStringList(pkgList);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OplusBackgroudStreamRUSConfig{");
        sb.append("version = ").append(version);
        sb.append("filter_name = ").append(filterName);
        sb.append("\nmBgSSwitch = ").append(bgStreamSwitch);
        sb.append("\nPkgList = ").append(pkgList);
        sb.append('}');
        return sb.toString();
    }
}
