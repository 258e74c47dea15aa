/*
 * Holds a time string, a long duration and an activities string as a log entry of type code 3;
 * toString lists the three values one per line.
 */
package com.oppo.statistics.log;

public class ActivityLog implements LogEntry {

    public static final int ACTFREQ = 3;
    private String time;
    private long duration;
    private String activities;

    public String getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }

    public String getActivities() {
        return activities;
    }

    @Override
    public String toString() {
        return "time is :" + getTime() + "\nduration is :" + getDuration() + "\nactivities is :" + getActivities() + "\n";
    }

    @Override
    public int getType() {
        return ACTFREQ;
    }
}
