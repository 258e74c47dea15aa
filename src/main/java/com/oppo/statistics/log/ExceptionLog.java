/*
 * Records an exception string with a count and a long time value as a log entry of type code 5;
 * toString prints the three on separate lines in that order.
 */
package com.oppo.statistics.log;

public class ExceptionLog implements LogEntry {

    public static final int EXCEPTION = 5;
    private String exception;
    private int count;
    private long time;

    public long getTime() {
        return time;
    }

    public String getException() {
        return exception;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "exception is :" + getException() + "\ncount is :" + getCount() + "\ntime is :" + getTime() + "\n";
    }

    @Override
    public int getType() {
        return EXCEPTION;
    }
}
