/*
 * Top-level upload body that pairs common_data device metadata with the event_data section.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

import com.transsion.json.annotations.TserializedName;

public class TaUploadData {

    @TserializedName(name ="common_data")
    public TaCommmonData commmonData;
    @TserializedName(name ="event_data")
    public TaUploadEventData eventData;
}
