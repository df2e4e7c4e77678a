/*
 * Two gateway targets; TAnalyticsCore holds the current one, online by default.
 */
package com.transsion.mi.sdk.ta.core.config;

/**
 * Which gateway the SDK talks to: the online one or the test one.
 */
public enum WorkMode {
    MODE_ONLINE,
    MODE_TEST
}
