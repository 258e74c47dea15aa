/*
 * Provides one process-wide, lazily created executor. It runs statistics tasks one at a time, in
 * submission order, on a single thread named ExSys-StatisticsThread, with up to 2048 tasks
 * waiting.
 */
package com.oplus.statistics;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StatisticsExecutor {
    private final ExecutorService executor;
    /**
     * Initialized before the constructor body runs, so it is already set when the pool is built. A
     * task submitted while 2048 tasks already wait is only logged and dropped.
     */
    private final RejectedExecutionHandler rejectedHandler = (runnable, threadPoolExecutor) -> onRejected(runnable, threadPoolExecutor);
    private final BlockingQueue<Runnable> taskQueue;
    private final ThreadFactory threadFactory;

    /**
     * The holder class loads on the first getInstance call, so the executor is created then, and
     * only once, under the JVM's class initialization lock.
     */
    private static class InstanceHolder {
        private static StatisticsExecutor INSTANCE = new StatisticsExecutor();
    }

    private static Thread newThread(Runnable runnable) {
        return new Thread(runnable, "ExSys-StatisticsThread");
    }

    private static void onRejected(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        Log.w("DCSEX-StatisticsThread", "Reject task " + runnable.toString());
    }

    private StatisticsExecutor() {
        this.threadFactory = runnable -> newThread(runnable);
        this.taskQueue = new LinkedBlockingQueue<>(2048);
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, this.taskQueue, this.threadFactory, this.rejectedHandler);
    }

    public static StatisticsExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }
}
