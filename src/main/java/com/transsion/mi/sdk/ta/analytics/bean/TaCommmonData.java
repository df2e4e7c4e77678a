/*
 * Device and app metadata sent as the common_data part of TaUploadData. The annotations give the
 * serialized key names, and the other fields use their own names.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

import com.transsion.json.annotations.TserializedName;

public class TaCommmonData {

    public String brand;
    public String model;
    public String channel;
    @TserializedName(name = "os_v")
    public String osVersion;

    @TserializedName(name = "version_n")
    public String versionName;
    @TserializedName(name = "version_v")
    public int versionCode;

    @TserializedName(name = "sdk_v")
    public String sdkVersion;

    @TserializedName(name = "activate_source")
    public String activateSource;
    public String mcc;
    public String gaid;

    public String pkg;
}
