/*
 * Creates one single-thread executor at construction and keeps it in a private field; tasks given
 * to such an executor run one at a time, in submission order.
 */
package com.oppo.statistics.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// +-------------------------------------------------- */
// NAME            DESCRIPTION                         */
// case            线程池的封装类                         */
// +-------------------------------------------------- */
public class ExecutorHolder {
    private ExecutorService executor;
    public ExecutorHolder() {
        executor = Executors.newSingleThreadExecutor();
    }
}
