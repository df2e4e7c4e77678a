/*
 * One entry in the remote config's eventConfig list, pairing an event name with an integer level.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

public class TaEventConfig {

    public String eventName;

    public int eventLevel;

    @Override
    public String toString() {
        return "TaEventConfig{" +
                "eventName='" + eventName + '\'' +
                ", eventLevel=" + eventLevel +
                '}';
    }
}
