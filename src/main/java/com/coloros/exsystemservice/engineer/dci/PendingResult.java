/*
 * One-shot hand-off: awaitResult blocks until setResult or release counts the latch down, or the
 * timeout expires, then returns whatever result currently holds.
 */
package com.coloros.exsystemservice.engineer.dci;

import android.util.Slog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private volatile R result;
    private CountDownLatch latch;

    public PendingResult(R r) {
        result = r;
        latch = new CountDownLatch(1);
    }

    public R awaitResult(long timeout, TimeUnit unit) {
        try {
            latch.await(timeout, unit);
        } catch (InterruptedException e) {
            Slog.i("PendingResult", e.getMessage());
        }
        return result;
    }

    public void setResult(R r) {
        // Written before countDown, so a waiter released by it reads the new value.
        result = r;
        latch.countDown();
    }

    public void release() {
        latch.countDown();
    }
}
