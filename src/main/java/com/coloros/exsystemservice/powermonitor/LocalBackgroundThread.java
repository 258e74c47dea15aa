/*
 * Provides one process-wide HandlerThread at background priority, created and started lazily the
 * first time getHandler is called, with a Handler on its looper for posting work.
 */
package com.coloros.exsystemservice.powermonitor;

import android.os.Handler;
import android.os.HandlerExecutor;
import android.os.HandlerThread;
import android.os.Process;

public final class LocalBackgroundThread extends HandlerThread {

    private static LocalBackgroundThread instance;
    private static Handler handler;
    private static HandlerExecutor executor;

    private LocalBackgroundThread() {
        super("localbg", Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Not synchronized itself; getHandler calls it under the class lock, so only one thread is
     * ever created.
     */
    private static void ensureStarted() {
        if (instance == null) {
            instance = new LocalBackgroundThread();
            instance.start();
            instance.getLooper().setSlowLogThresholdMs(
                    10000, 30000);
            handler = new Handler(instance.getLooper());
            executor = new HandlerExecutor(handler);
        }
    }

    public static Handler getHandler() {
        synchronized (LocalBackgroundThread.class) {
            ensureStarted();
            return handler;
        }
    }

}
