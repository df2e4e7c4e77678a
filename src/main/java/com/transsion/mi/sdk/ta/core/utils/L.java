/*
 * Thin wrappers over android.util.Log with the fixed tag "TAnalytics"; the Throwable form logs the
 * full stack trace as an error.
 */
package com.transsion.mi.sdk.ta.core.utils;

import android.util.Log;

/**
 * SDK log, all under one tag.
 */
public class L {

    public static final String TAG = "TAnalytics";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }
}
