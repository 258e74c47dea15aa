/*
 * Recorder subclass whose constructor sets two file paths under the inherited persistDir: sec.data
 * for secFilePath and productflag.data for productFlagPath.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;

public class SecretDataRecorder extends DataRecorder {
    private String secFilePath = null;
    private String productFlagPath = null;

    public SecretDataRecorder(Context  context) {
        super(context);
        this.secFilePath = this.persistDir + "sec.data";
        this.productFlagPath = this.persistDir + "productflag.data";
    }
}
