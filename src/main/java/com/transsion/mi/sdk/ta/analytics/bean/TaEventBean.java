/*
 * Pairs one event's name with its content string.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

public class TaEventBean {

    public String eventName;
    public String eventContent;
}
