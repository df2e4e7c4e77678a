/*
 * Lazily creates one wrapper around the private ta_analytics_sp preferences file and reads or
 * writes single longs and strings in it. Writes use apply, so they reach memory at once and disk
 * in the background.
 */
package com.transsion.mi.sdk.ta.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences. Missing values read as 0 or "".
 */
public class SpUtils {

    public static volatile SpUtils instance;
    public final SharedPreferences preferences;

    public SpUtils(Context context) {
        preferences = context.getSharedPreferences("ta_analytics_sp", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field: the first caller's context is kept, and later
     * context arguments are ignored.
     */
    public static SpUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (SpUtils.class) {
                if (instance == null) {
                    instance = new SpUtils(context);
                }
            }
        }
        return instance;
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void saveLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
