/*
 * Reads the OS version, advertising ID, app version and mobile country code for an upload's common
 * data. Every method except getOSVersion needs TaContext to hold a context. Those methods log any
 * failure and return 0 or "", so callers never see an exception.
 */
package com.transsion.mi.sdk.ta.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Device and app facts sent in an upload's common_data.
 */
public class DeviceUtils {

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The advertising ID, or "" where it cannot be had. Blocks, so call it off the main thread.
     */
    public static String getGAId() {
        try {
            // Any failure of this lookup, such as a missing context or unavailable Play services,
            // ends in the catch and gives "".
            String id = AdvertisingIdClient.getAdvertisingIdInfo(TaContext.getContext()).getId();
            return id != null ? id : "";
        } catch (Exception e) {
            L.d("gaid unavailable: " + e);
            return "";
        }
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        // 0 when packageInfo failed and returned null.
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The mobile country code of the current network operator, or "" without one.
     */
    public static String getMcc() {
        try {
            TelephonyManager tm = (TelephonyManager) TaContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm != null ? tm.getNetworkOperator() : null;
            // The operator string begins with the three-digit MCC, so "12345" gives "123"; a null,
            // empty or shorter string gives "".
            return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
        } catch (Exception e) {
            L.e(e);
            return "";
        }
    }

    private static PackageInfo packageInfo() {
        try {
            Context context = TaContext.getContext();
            // Flag 0 asks for no extra package data; with no context held, the call throws, and
            // the catch turns that into null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            L.e(e);
            return null;
        }
    }
}
