/*
 * Holds a mode string and a count as a log entry of type code 7, with no toString of its own.
 */
package com.oppo.statistics.log;

public class SessionLog implements LogEntry {

    public static final int SESSION = 7;
    private String mode;
    private int count;

    public String getMode() {
        return mode;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int getType() {
        return SESSION;
    }
}
