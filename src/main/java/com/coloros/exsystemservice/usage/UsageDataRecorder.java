/*
 * Persists a single connect id in the persist-directory file mcs.data and reads back the last
 * stored entry.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.util.Slog;

import java.util.ArrayList;

public class UsageDataRecorder extends DataRecorder {
    private String fileName = null;

    public UsageDataRecorder(Context ctx) {
        super(ctx);
        this.fileName = this.persistDir + "mcs.data";
    }

    public boolean saveMcsInfo(String mcs) {
        // Skips the write and returns false when the id is unchanged, so repeated calls with the
        // same id write nothing.
        if (mcs == null || mcs.isEmpty() || mcs.equals(loadMcsInfo())) {
            return false;
        }
        ArrayList<String> info = new ArrayList<>();
        info.add(mcs);
        boolean result = saveRecords(info, this.fileName, false, true);
        if (debugEnabled) {
            Slog.d("UsageDataRecorder", "saveMcsInfo:" + result);
        }
        return result;
    }

    public String loadMcsInfo() {
        ArrayList<String> info = loadUsageRecords(this.uid, this.fileName);
        if (info == null || info.size() <= 0) {
            return null;
        }
        // The last entry wins; null when nothing is stored.
        return info.get(info.size() - 1);
    }
}
