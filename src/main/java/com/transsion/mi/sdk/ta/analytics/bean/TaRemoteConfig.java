/*
 * Groups switches, intervals and size and count limits into one object, together with one
 * TaEventConfig per event in eventConfig and a configVersion number. The fields are public and
 * nothing here checks them. Any field left unset keeps its Java default of false, zero or null, so
 * readers must handle zero intervals and a null event list.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

import com.transsion.json.annotations.TserializedName;

import java.util.List;

/**
 * 服务端传递的控制字段
 */

public class TaRemoteConfig {

    /**功能开关*/
    public boolean isFunctionOn;

    /**配置拉取间隔*/
    public long configInterval;

    /**上传间隔*/
    public long uploadInterval;

    /**最小上传间隔*/
    public long minUploadInterval;
    /**最大缓存容量*/
    public long maxCacheSize;
    /** 最大单次上传量*/
    public long maxUploadSize;
    /**最大上传次数*/
    public long maxUploadCount;
    /**会话上传最大重试次数*/
    public int maxSessionRetryCount;
    /**仅wifi上传开关*/
    public boolean isWifiOnly;
    /**前台运行上传间隔*/
    public long foregroundUploadInterval;

    /** 事件上传配置列表*/
    @TserializedName(name = "eventConfig")
    public List<TaEventConfig> eventConfig;

    public int configVersion;

    /**
     * Prints every field, but not in the order they are declared.
     */
    @Override
    public String toString() {
        return "TaRemoteConfig{" +
                "isFunctionOn=" + isFunctionOn +
                ", configInterval=" + configInterval +
                ", minUploadInterval=" + minUploadInterval +
                ", maxCacheSize=" + maxCacheSize +
                ", maxUploadSize=" + maxUploadSize +
                ", maxUploadCount=" + maxUploadCount +
                ", maxSessionRetryCount=" + maxSessionRetryCount +
                ", foregroundUploadInterval=" + foregroundUploadInterval +
                ", uploadInterval=" + uploadInterval +
                ", eventConfig=" + eventConfig +
                ", configVersion=" + configVersion +
                ", isWifiOnly=" + isWifiOnly +
                '}';
    }
}
