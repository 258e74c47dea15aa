/*
 * Holds one login time string as a log entry of type code 1; toString prints just that time.
 */
package com.oppo.statistics.log;

public class LoginLog implements LogEntry {

    public static final int LOGIN = 1;
    private String loginTime;

    public String getLoginTime() {
        return loginTime;
    }

    @Override
    public String toString() {
        return "loginTime is :" + getLoginTime() + "\n";
    }

    @Override
    public int getType() {
        return LOGIN;
    }
}
