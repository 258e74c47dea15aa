/*
 * Recorder whose only state is its file path, the persist directory plus pb.data.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;

public class PbDataRecorder extends DataRecorder {
    private String fileName = null;

    public PbDataRecorder(Context ctx) {
        super(ctx);
        this.fileName = this.persistDir + "pb.data";
    }
}
