package com.coloros.exsystemservice.usage;

import android.content.Context;

public class PbDataRecorder extends UsageDataRecorder3 {
    private String fileName = null;

    public PbDataRecorder(Context ctx) {
        super(ctx);
        this.fileName = this.persistDir + "pb.data";
    }
}
