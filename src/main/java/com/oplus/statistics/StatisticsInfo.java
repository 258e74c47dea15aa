/*
 * Holds one statistics record: an app id, an event id, extra text, a type and a count. Instances
 * come from the Builder or from the shared EMPTY value. The setters let callers change the string
 * fields afterwards.
 */
package com.oplus.statistics;

public class StatisticsInfo {
    /**
     * Built with the no-arg constructor, so its strings stay empty and its numbers stay zero.
     */
    public static final StatisticsInfo EMPTY = new StatisticsInfo();
    private String appId = "";
    private int count;
    private String eventId = "";
    private String extra = "";
    private int type;

    /**
     * There are no setters for type or count, so every built record has type 0 and count 0. Any
     * string left unset is null, not empty, because the builder's value replaces the field's
     * initial value.
     */
    public static class Builder {
        private String appId;
        private int count;
        private String eventId;
        private String extra;
        private int type = 0;

        public StatisticsInfo build() {
            return new StatisticsInfo(this);
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }
    }

    private StatisticsInfo(Builder builder) {
        this.type = builder.type;
        this.appId = builder.appId;
        this.eventId = builder.eventId;
        this.extra = builder.extra;
        this.count = builder.count;
    }

    private StatisticsInfo() {
    }

    public int getType() {
        return this.type;
    }

    public int getCount() {
        return this.count;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEventId() {
        return this.eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
