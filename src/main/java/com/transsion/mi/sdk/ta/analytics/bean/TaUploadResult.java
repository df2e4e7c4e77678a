/*
 * Pairs a last database id with a trigger timestamp.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

public class TaUploadResult {

    /**
     * 最后数据id
     * */
    public long lastDbId;

    /**
     * 上一条数据时间戳
     * */
    public long triggerTime;
}
