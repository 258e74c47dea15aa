/*
 * Pairs an int upload mode with a body string under type code 10, with the same fields and
 * toString as ModeBodyLog but a different type.
 */
package com.oppo.statistics.log;

public class UploadLog implements LogEntry {

    public static final int UPLOAD_TO_TARGET = 10;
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
        return UPLOAD_TO_TARGET;
    }
}
