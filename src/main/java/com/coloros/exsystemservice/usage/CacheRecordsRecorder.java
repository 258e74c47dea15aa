/*
 * Cache-directory recorder for one named list of string records, with a current file and a pre_
 * file. Saves go to the current file only, and the two load methods read one file each for
 * this.uid.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.util.Slog;

import java.util.ArrayList;
import java.util.List;

public class CacheRecordsRecorder extends DataRecorder {
    protected String fileName = null;
    protected String preFileName = null;

    /**
     * For prefix "apu", fileName is cacheDir + "apu.dat" and preFileName is cacheDir +
     * "pre_apu.dat". A null or empty prefix sets both to "default" with no directory.
     */
    public CacheRecordsRecorder(Context context, String prefix) {
        super(context);
        String str;
        if (prefix == null || prefix.isEmpty()) {
            str = "default";
        } else {
            str = this.cacheDir + prefix + ".dat";
        }
        this.fileName = str;
        if (prefix == null || prefix.isEmpty()) {
            str = "default";
        } else {
            str = this.cacheDir + "pre_" + prefix + ".dat";
        }
        this.preFileName = str;
    }

    /**
     * Returns false without writing for a null or empty list.
     */
    public boolean saveContentList(ArrayList<String> contentList) {
        if (contentList == null || contentList.size() <= 0) {
            return false;
        }
        boolean result = saveRecords(contentList, this.fileName, true, true);
        if (debugEnabled) {
            Slog.d("CacheRecordsRecorder", "saveContentList:" + result);
        }
        return result;
    }

    public List<String> loadContentList() {
        return loadUsageRecords(this.uid, this.fileName);
    }

    public List<String> loadPreContentList() {
        return loadUsageRecords(this.uid, this.preFileName);
    }
}
