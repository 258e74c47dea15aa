/*
 * Wraps a single boolean flag as a log entry of type code 12, and toString prints the type
 * alongside it.
 */
package com.oppo.statistics.log;

public class FlagLog implements LogEntry {

    public static final int FLAG = 12;
    private boolean flag;

    public boolean isFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return "type is :" + getType() + "\nflag is :" + isFlag() + "\n";
    }


    @Override
    public int getType() {
        return FLAG;
    }
}
