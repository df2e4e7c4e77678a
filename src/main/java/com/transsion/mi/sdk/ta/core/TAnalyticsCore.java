/*
 * Keeps one static volatile work mode that every thread sees; changing it changes the gateway host
 * that later requests use.
 */
package com.transsion.mi.sdk.ta.core;

import com.transsion.mi.sdk.ta.core.config.WorkMode;

/**
 * Holds the SDK-wide work mode; ConfigManager picks the gateway host from it.
 */
public class TAnalyticsCore {

    /**
     * Online until setWorkMode is called.
     */
    public static volatile WorkMode workMode = WorkMode.MODE_ONLINE;

    public static void setWorkMode(WorkMode mode) {
        workMode = mode;
    }

    public static WorkMode getWorkMode() {
        return workMode;
    }
}
