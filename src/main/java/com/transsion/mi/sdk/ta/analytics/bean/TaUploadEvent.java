/*
 * One event group: its data strings plus a version that defaults to 1.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

import com.transsion.json.annotations.TserializedName;

import java.util.List;

public class TaUploadEvent {
    @TserializedName(name ="data")
    public List<String> data;
    public int version = 1;

}
