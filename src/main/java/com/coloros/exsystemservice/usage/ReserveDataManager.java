/*
 * Owns the recorders behind the usage service and the per-day counters it updates. The constructor
 * builds every recorder once, including seven cache lists named by prefix, but only the usage data
 * recorder, the public file store and the apuc list have getters. The last* and temp* date and
 * count fields are public, and the service reads and writes them directly. updateDateStr resets
 * one of these pairs when a new day begins.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.util.Slog;

public class ReserveDataManager {
    public int lastCount = 0;
    /**
     * Both dates start as "0000-00-00" with zero counts, so the first real day never equals them.
     */
    public String lastDate = "0000-00-00";
    private CountDataRecorder countRecorder = null;
    public int tempCount = 0;
    public String tempDate = "0000-00-00";
    private Context context = null;
    private SdDataRecorder statRecorder = null;
    private PbDataRecorder pbRecorder = null;
    private UsageDataRecorder usageDataRecorder = null;
    private PublicDataRecorder fileStore = null;
    private CacheRecordsRecorder apuRecords = null;
    private CacheRecordsRecorder apiRecords = null;
    private CacheRecordsRecorder apdRecords = null;
    private CacheRecordsRecorder tcRecords = null;
    private CacheRecordsRecorder btRecords = null;
    private CacheRecordsRecorder apucRecords = null;
    private CacheRecordsRecorder dcRecords = null;
    private SecretDataRecorder reserveRecorder = null;

    public ReserveDataManager(Context ctx) {
        this.context = ctx;
        this.statRecorder = new SdDataRecorder(this.context);
        this.pbRecorder = new PbDataRecorder(this.context);
        this.usageDataRecorder = new UsageDataRecorder(this.context);
        this.countRecorder = new CountDataRecorder(this.context);
        this.fileStore = new PublicDataRecorder(this.context);
        this.apuRecords = new CacheRecordsRecorder(this.context, "apu");
        this.apiRecords = new CacheRecordsRecorder(this.context, "api");
        this.apdRecords = new CacheRecordsRecorder(this.context, "apd");
        this.tcRecords = new CacheRecordsRecorder(this.context, "tc");
        this.btRecords = new CacheRecordsRecorder(this.context, "bt");
        this.apucRecords = new CacheRecordsRecorder(this.context, "apuc");
        this.dcRecords = new CacheRecordsRecorder(this.context, "dc");
        this.reserveRecorder = new SecretDataRecorder(this.context);
    }

    public UsageDataRecorder getUsageDataRecorder() {
        return this.usageDataRecorder;
    }

    public PublicDataRecorder getFileStore() {
        return this.fileStore;
    }

    public CacheRecordsRecorder getApucRecords() {
        return this.apucRecords;
    }

    /**
     * bk 0 selects the last* pair and bk 1 the temp* pair; other values change nothing. The count
     * restarts at 1 because the record that opened the new day is counted. An empty date only
     * logs.
     */
    public void updateDateStr(String dataStr, int bk) {
        if (dataStr == null || dataStr.isEmpty()) {
            Slog.d("IntergrateReserveManager", "updateCountStr: the dataStr is null !");
        } else if (bk == 0) {
            this.lastDate = dataStr;
            this.lastCount = 1;
        } else if (bk == 1) {
            this.tempDate = dataStr;
            this.tempCount = 1;
        }
    }
}
