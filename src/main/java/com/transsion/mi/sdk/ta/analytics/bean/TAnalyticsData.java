/*
 * Carries one event's name and content string to storage, as plain mutable fields with setters,
 * and toString quotes both values.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

/**
 * One event on its way to the database: its name and its "|"-joined content.
 */
public class TAnalyticsData {

    private String eventName;
    /**
     * Readers split this text on "|" and take fields by position, as the tests do with
     * ta_http_event rows.
     */
    private String eventContent;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventContent() {
        return eventContent;
    }

    public void setEventContent(String eventContent) {
        this.eventContent = eventContent;
    }

    @Override
    public String toString() {
        return "TAnalyticsData{" +
                "eventName='" + eventName + '\'' +
                ", eventContent='" + eventContent + '\'' +
                '}';
    }
}
