/*
 * Carries one statistics event: a tag, an event id, a map already rendered as a string, a flag for
 * immediate upload, and an extra string set after construction. getType reports 9 for every
 * instance. toString joins the type, flag, tag, id and map on one line but leaves out the extra.
 */
package com.oppo.statistics.log;

public class EventLog implements LogEntry {

    public static final int JSON = 9;  // Json
    private String extra = "";
    private String tag = "";            // Tag
    private String eventId = "";        // Event Id
    private String map = "";            // Map
    private boolean uploadNow = false;  // 是否立刻上传

    /**
     * Same as the four-argument constructor with isUploadNow false, since uploadNow keeps its
     * default.
     */
    public EventLog(String tag, String eventId, String map) {
        this.tag = tag;
        this.eventId = eventId;
        this.map = map;
    }

    public EventLog(String tag, String eventId, String map, boolean isUploadNow) {
        this.tag = tag;
        this.map = map;
        this.eventId = eventId;
        this.uploadNow = isUploadNow;
    }


    public String getEventId() {
        return eventId;
    }

    // Tag
    public String getTag() {
        return tag;
    }

    // Map
    public String getMap() {
        return map;
    }

    public boolean isUploadNow() {
        return uploadNow;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String app_id) {
        this.extra = app_id;
    }

    @Override
    public String toString() {
        return " type is :" + getType() + ", uploadNow is :" + isUploadNow() + ", tag is :" + getTag() + ", eventID is :" + getEventId() + ", map is :" + getMap();
    }

    // 辨别类型
    @Override
    public int getType() {
        return JSON;
    }

}
