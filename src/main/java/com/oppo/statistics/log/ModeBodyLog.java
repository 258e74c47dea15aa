/*
 * Pairs an int upload mode with a body string under type code 11; toString prints both, one per
 * line.
 */
package com.oppo.statistics.log;

public class ModeBodyLog implements LogEntry {

    public static final int ALL = 11;
    private int uploadMode;
    private String body;

    public int getUploadMode() {
        return uploadMode;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "uploadMode is :" + uploadMode + "\nbody is :" + getBody() + "\n";
    }

    @Override
    public int getType() {
        return ALL;
    }
}
