/*
 * Checks the StrictMode thread policy seen by work posted to a SafeHandlerThread: with the last
 * constructor flag false the policy differs from LAX, and with it true the policy equals LAX.
 */
package com.coloros.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Handler;
import android.os.StrictMode;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeHandlerThreadTest {

    @Test
    public void runsPostedWorkUnderTheThreadDefaultsUnlessKeptLax() throws Exception {
        String lax = StrictMode.ThreadPolicy.LAX.toString();
        assertNotEquals(lax, policyOn(new SafeHandlerThread("defaults", 0, false)));
        assertEquals(lax, policyOn(new SafeHandlerThread("lax", 0, true)));
    }

    /**
     * Starts the thread, posts one task that records the policy text into a one-slot queue, waits
     * up to 10 seconds for it, then quits the looper. The result is null if nothing arrives in
     * time.
     */
    private static String policyOn(SafeHandlerThread thread) throws InterruptedException {
        thread.start();
        BlockingQueue<String> policy = new ArrayBlockingQueue<>(1);
        new Handler(thread.getLooper()).post(
                () -> policy.add(StrictMode.getThreadPolicy().toString()));
        String seen = policy.poll(10, TimeUnit.SECONDS);
        thread.quit();
        return seen;
    }
}
