/*
 * Holds one activation record in public fields, with getters and a toString that lists all three
 * values for logging.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

/**
 * One activation: the session it belongs to, when it was recorded and the foreground time in
 * milliseconds (0 when the session starts).
 */
public class ActiveBean {

    /**
     * Groups the activations of one session; the fields are set directly, since there are no
     * setters.
     */
    public String sessionId;
    public long eventTime;
    public long duration;

    public String getSessionId() {
        return sessionId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "ActiveBean{" +
                "sessionId='" + sessionId + '\'' +
                ", eventTime=" + eventTime +
                ", duration=" + duration +
                '}';
    }
}
