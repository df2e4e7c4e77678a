/*
 * Groups a list of events and their count with the id and creation time of the last stored row.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

import java.util.List;

public class TaDatabaseBean {
    public long lastDbId;
    public long lastCreateTime;
    public List<TaEventBean> eventList;
    public int eventCount;
}
