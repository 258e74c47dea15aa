/*
 * Holds one period of modem activity counters for a single SIM, filled from a JSON object or from
 * a Parcel, and derives ratios from them. In the JSON form each value is a bracketed,
 * comma-separated list with one entry per SIM. parseJson walks the keys, and parseJsonValue strips
 * the brackets, picks the entry at simCardIndex and stores it in the matching field. The ratio
 * getters return -1 when their denominator is not positive, and writeToParcel and readFromParcel
 * must keep the same field order.
 */
package com.coloros.exsystemservice.powermonitor;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Slog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class MpssActivityInfo implements Parcelable {
    private static final String TAG = "MpssActivityInfo";
    private static boolean DEBUG = false;
    long timestamp;
    int duration;
    int simCardIndex;
    int iRatCount;  //IRAT counts
    int cellUpdateCount;  // cell update counts
    int wlanActiveTime;  //wlan active time
    int rrcConnectedTime;  // rrc connected time
    int rrcConnectCount; //rrc connect counts
    int noRegisterTime;  //no register time
    int searchTime;
    int sigGrid0Time;
    int inAppWakeupCount;

    public MpssActivityInfo() {
        // -1 marks that no SIM was chosen; all counters stay 0 until copyFrom or readFromParcel
        // fills them.
        simCardIndex = -1;
    }

    public MpssActivityInfo(String jsonStr, int simIndex) {
        parseJson(jsonStr, simIndex);
    }

    public int getTotalCount() {
        return iRatCount + cellUpdateCount;
    }

    public double getCountRatio(double count) {
        // For example, iRatCount 3 and cellUpdateCount 5 over a count of 4 give 8 / 4 = 2.0; the
        // int total is widened because count is a double.
        return (count > 0) ? (getTotalCount() / count) : -1;
    }

    public double getWlanActiveRatio(long duration) {
        return (duration > 0) ? ((double) wlanActiveTime / duration) : -1;
    }

    public double getRrcTimePerConn() {
        // Average connected time per connection: rrcConnectedTime 900 over 3 connections gives
        // 300.0, and no connections gives -1.
        return (rrcConnectCount > 0) ? ((double) rrcConnectedTime / rrcConnectCount) : -1;
    }

    public double getAppWakeupRatio(double count) {
        return (count > 0) ? (inAppWakeupCount / count) : -1;
    }

    public double getNoRegisterRatio(long duration) {
        return (duration > 0) ? ((double) noRegisterTime / duration) : -1;
    }

    public double getSearchRatio() {
        // Divides by noRegisterTime rather than by a passed duration, giving the share of
        // unregistered time spent searching.
        return (noRegisterTime > 0 ) ? ((double) searchTime /noRegisterTime) : -1;
    }

    public double getSigGridRatio(long duration) {
        return (duration > 0) ? ((double) sigGrid0Time / duration) : -1;
    }

    private void parseJson(String jsonStr, int simCardIndex) {
        // Set before the keys are read, since parseJsonValue uses it to pick each SIM's entry.
        this.simCardIndex = simCardIndex;
        try {
            JSONObject json = new JSONObject(jsonStr);

            Set<String> keys = json.keySet();

            for (String key : keys) {
                // getString yields the text of the value, so a list arrives as text such as
                // "[1,2]" for parseJsonValue to split. A JSONException abandons the remaining
                // keys, and fields already set keep their values.
                String v = json.getString(key);
                parseJsonValue(key, v);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Trim all the start and end of parameter delimiter.
     * @param in：The source string when you want get the content.
     * @param start：The start delimiter
     * @param end：The end delimiter
     * @return：The content string without the [] char.
     */
    private String trimSurrounding(String in, String start, String end) {
        if (DEBUG) Slog.d(TAG, "trimFirstAndLastChar in " + in);
        // Strips one leading start character and one trailing end character per pass and repeats
        // until neither remains, so "[[3,4]]" becomes "3,4". substring(1) removes a single
        // character, so start is expected to be one character long.
        while (true) {
            if (in.indexOf(start) == 0) {
                in = in.substring(1);
            }
            if ((in.lastIndexOf(end) + 1) == in.length()) {
                in = in.substring(0, in.lastIndexOf(end));
            }
            if ((in.indexOf(start) != 0) && ((in.lastIndexOf(end) + 1) != in.length())) {
                break;
            }
        }
        if (DEBUG) Slog.d(TAG, "trimFirstAndLastChar out " + in);
        return in;
    }

    private void parseJsonValue(String key, String v) {
        if(v == null) {
            return;
        }

        if (DEBUG) Slog.d(TAG, "parseJsonValue: key=" + key + " value=" + v + " SimCardIndex:" + simCardIndex);

        try {
            // Falls back to "0" when simCardIndex is negative or past the last entry, so a SIM
            // missing from the list reads as zero.
            String value = "0";
            // Example: v "[10,20]" with simCardIndex 1 splits into "10" and "20" and selects "20".
            String[] values = trimSurrounding(v, "[", "]").split(",");
            int length = values.length;
            if (simCardIndex >= 0 && simCardIndex < length) {
                value = values[simCardIndex];
            }

            // Unknown keys fall through unchanged; a value that fails to parse is caught below and
            // leaves that field as it was.
            switch(key) {
                case "timestamp":
                    timestamp = Long.parseLong(value);
                    break;
                case "duration":
                    duration = Integer.valueOf(value);
                    break;
                case "iRatC":
                    iRatCount = Integer.valueOf(value);
                    break;
                case "cellUpdateC":
                    cellUpdateCount = Integer.valueOf(value);
                    break;
                case "wlanActT":
                    wlanActiveTime = Integer.valueOf(value);
                    break;
                case "rrcT":
                    rrcConnectedTime = Integer.valueOf(value);
                    break;
                case "rrcC":
                    rrcConnectCount = Integer.valueOf(value);
                    break;
                case "noRegT":
                    noRegisterTime = Integer.valueOf(value);
                    break;
                case "searchT":
                    searchTime = Integer.valueOf(value);
                    break;
                case "sigGrid0T":
                    sigGrid0Time = Integer.valueOf(value);
                    break;
                case "inAppWakeupC":
                    inAppWakeupCount = Integer.valueOf(value);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // The labels differ from the JSON keys that parseJsonValue reads, so this text cannot be
        // fed back to the JSON constructor.
        String res = "{\n";
        res += "mEventTime:" + timestamp + "\n";
        res += "mDuration:" + duration + "\n";
        res += "mSimCardIndex:" + simCardIndex + "\n";
        res += "mMDIRatC:" + iRatCount + "\n";
        res += "mMDCellUpdateC:" + cellUpdateCount + "\n";
        res += "mMDWlanAct:" + wlanActiveTime + "\n";
        res += "mMDLteRrcConnT:" + rrcConnectedTime + "\n";
        res += "mMDRrcConnC:" + rrcConnectCount + "\n";
        res += "mMDCsNoRegT:" +  noRegisterTime + "\n";
        res += "mMDNwSrchT:" + searchTime + "\n";
        res += "mMDSigGrid:" + sigGrid0Time + "\n";
        res += "mMDAppWakeCounts:" + inAppWakeupCount + "\n";
        res += "}";

        return res;
    }

    public void copyFrom(MpssActivityInfo info) {
        // Copies every field, simCardIndex included; the source is only read.
        timestamp = info.timestamp;
        duration = info.duration;
        simCardIndex = info.simCardIndex;
        iRatCount = info.iRatCount;
        cellUpdateCount = info.cellUpdateCount;
        wlanActiveTime = info.wlanActiveTime;
        rrcConnectedTime = info.rrcConnectedTime;
        rrcConnectCount = info.rrcConnectCount;
        noRegisterTime = info.noRegisterTime;
        searchTime = info.searchTime;
        sigGrid0Time = info.sigGrid0Time;
        inAppWakeupCount = info.inAppWakeupCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match readFromParcel field for field: timestamp as a long, then eleven ints in this
        // order.
        dest.writeLong(timestamp);
        dest.writeInt(duration);
        dest.writeInt(simCardIndex);
        dest.writeInt(iRatCount);
        dest.writeInt(cellUpdateCount);
        dest.writeInt(wlanActiveTime);
        dest.writeInt(rrcConnectedTime);
        dest.writeInt(rrcConnectCount);
        dest.writeInt(noRegisterTime);
        dest.writeInt(searchTime);
        dest.writeInt(sigGrid0Time);
        dest.writeInt(inAppWakeupCount);
    }

    protected MpssActivityInfo(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // A read failure is logged and leaves the remaining fields at their previous values.
        try {
            timestamp = in.readLong();
            duration = in.readInt();
            simCardIndex = in.readInt();
            iRatCount = in.readInt();
            cellUpdateCount = in.readInt();
            wlanActiveTime = in.readInt();
            rrcConnectedTime = in.readInt();
            rrcConnectCount = in.readInt();
            noRegisterTime = in.readInt();
            searchTime = in.readInt();
            sigGrid0Time = in.readInt();
            inAppWakeupCount = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Creator<MpssActivityInfo> CREATOR = new Creator<MpssActivityInfo>() {
        @Override
        public MpssActivityInfo createFromParcel(Parcel in) {
            return new MpssActivityInfo(in);
        }

        @Override
        public MpssActivityInfo[] newArray(int size) {
            return new MpssActivityInfo[size];
        }
    };
}
