package com.oplus.statistics.util;

/**
 * Lets callers pass a lazily built value, as TrackLogger does for log messages.
 */
@FunctionalInterface
public interface Supplier<T> {

    /**
     * Gets a result.
     *
     * @return a result
     */
    T get();
}
