/*
 * Holds one record of an action code, amount and date, and reports type code 2 through getType so
 * LogEntry handlers can tell kinds apart; toString prints each field on its own line.
 */
package com.oppo.statistics.log;

public class ActionLog implements LogEntry {

    public static final int ACTFREQ = 2;
    private int actionCode;
    private int actionAmount;
    private String actionDate;

    public int getActionCode() {
        return actionCode;
    }

    public String getActionDate() {
        return actionDate;
    }

    public int getActionAmount() {
        return actionAmount;
    }

    @Override
    public String toString() {
        return "action code is: " + getActionCode() + "\naction amount is: " + getActionAmount() + "\naction date is: " + getActionDate() + "\n";
    }

    @Override
    public int getType() {
        return ACTFREQ;
    }
}
