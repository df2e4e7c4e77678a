/*
 * Event section of an upload: an event_count plus separate launch_event, active_event and
 * http_event groups, each one a TaUploadEvent.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

import com.transsion.json.annotations.TserializedName;

public class TaUploadEventData {

    @TserializedName(name = "event_count")
    public int eventCount;

    @TserializedName(name = "launch_event")
    public TaUploadEvent launchEvent;
    @TserializedName(name = "active_event")
    public TaUploadEvent activeEvent;

    @TserializedName(name = "http_event")
    public TaUploadEvent httpEvent;
}
