/*
 * Restores four persisted counters when the object is built. The constructor derives each
 * counter's file from the persistDir prefix inherited from DataRecorder. loadCounts then reads
 * each file through DataRecorder.loadUsageRecords and keeps the number on its last line. A
 * missing, empty or unparsable file gives 0, and so does a negative value.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.util.Slog;

import java.util.ArrayList;

public class CountDataRecorder extends DataRecorder {
    private String didFilePath = null;
    private int didCount = 0;
    private String dodFilePath = null;
    private int dodCount = 0;
    private String smssFilePath = null;
    private int smssCount = 0;
    private String smsrFilePath = null;
    private int smsrCount = 0;

    public CountDataRecorder(Context context) {
        super(context);
        this.smsrFilePath = this.persistDir + "smsr.data";
        this.smssFilePath = this.persistDir + "smss.data";
        this.dodFilePath = this.persistDir + "dod.data";
        this.didFilePath = this.persistDir + "did.data";
        // Runs only after all four paths are set, because readCount needs them. persistDir is
        // already set because the superclass field initializers ran inside super(context).
        loadCounts();
    }

    private void loadCounts() {
        int tmpVal = readCount(this.smsrFilePath);
        // readCount already returns 0 on failure, so this branch only catches a stored negative
        // number; a last line of "-3" becomes 0.
        if (tmpVal < 0) {
            this.smsrCount = 0;
        } else {
            this.smsrCount = tmpVal;
        }
        tmpVal = readCount(this.smssFilePath);
        if (tmpVal < 0) {
            this.smssCount = 0;
        } else {
            this.smssCount = tmpVal;
        }
        tmpVal = readCount(this.dodFilePath);
        if (tmpVal < 0) {
            this.dodCount = 0;
        } else {
            this.dodCount = tmpVal;
        }
        tmpVal = readCount(this.didFilePath);
        if (tmpVal < 0) {
            this.didCount = 0;
        } else {
            this.didCount = tmpVal;
        }
    }

    private int readCount(String filePath) {
        int ret = 0;
        ArrayList<String> records = loadUsageRecords(this.uid, filePath);
        if (records != null && records.size() > 0) {
            // Only the last line counts: a file reading "4\n7" yields 7.
            String tmp = records.get(records.size() - 1);
            if (tmp != null && !tmp.isEmpty()) {
                try {
                    // parseInt does not trim, so a line such as "7 " fails to parse and the count
                    // stays 0.
                    ret = Integer.parseInt(tmp);
                } catch (NumberFormatException exception) {
                    Slog.e("UsageDataRecorder", "parser failed num.");
                } catch (Exception exception2) {
                    Slog.e("UsageDataRecorder", "parser failed.");
                }
            }
        }
        return ret;
    }
}
