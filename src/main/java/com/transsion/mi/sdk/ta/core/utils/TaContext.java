/*
 * Stores one context for the whole SDK, preferring the application context over the one passed in;
 * getContext returns null until init has run.
 */
package com.transsion.mi.sdk.ta.core.utils;

import android.content.Context;

/**
 * Keeps the application context given to TAnalyticsSdk.init.
 */
public class TaContext {

    public static volatile Context context;

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
