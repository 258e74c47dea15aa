/*
 * Holds a tag and a body as a log entry of type code 4; toString prints the type and the body but
 * not the tag.
 */
package com.oppo.statistics.log;

public class TextLog implements LogEntry {

    public static final int TEXT = 4;
    private String tag;
    private String body;

    public String getTag() {
        return tag;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "type is :" + getType() + "\nbody is :" + getBody() + "\n";
    }

    @Override
    public int getType() {
        return TEXT;
    }
}
