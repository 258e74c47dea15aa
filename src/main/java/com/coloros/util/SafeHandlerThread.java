/*
 * HandlerThread that, before its looper runs, stops the thread from backgrounding itself and,
 * unless keepLax is set, applies default StrictMode thread policy.
 */
package com.coloros.util;

import android.os.HandlerThread;
import android.os.StrictMode;

public class SafeHandlerThread extends HandlerThread {
    private final boolean keepLax;

    public SafeHandlerThread(String name, int priority, boolean keepLax) {
        super(name, priority);
        this.keepLax = keepLax;
    }

    @Override
    public void run() {
        android.os.Process.setCanSelfBackground(false);
        if (!keepLax) {
            StrictMode.initThreadDefaults(null);
        }
        super.run();
    }
}
