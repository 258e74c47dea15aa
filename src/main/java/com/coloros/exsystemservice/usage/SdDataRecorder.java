/*
 * Recorder subclass whose constructor builds two data-file paths, sdo.data and sdh.data, under the
 * inherited persistDir; it also holds a DataInfo and a loaded flag, both starting empty.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;

public class SdDataRecorder extends DataRecorder {
    private DataInfo dataInfo = null;
    private boolean loaded = false;
    private String sdhFilePath = null;
    private String sdoFilePath = null;

    public SdDataRecorder(Context context) {
        super(context);
        this.sdoFilePath = this.persistDir + "sdo.data";
        this.sdhFilePath = this.persistDir + "sdh.data";
    }
}
