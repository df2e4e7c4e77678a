/*
 * Wraps ConnectivityManager's active NetworkInfo to tell whether the device is online and what
 * kind of network it uses. It also maps the text of a request's outcome to the short code stored
 * with HTTP events. A null context, a missing service or no active network all count as offline.
 */
package com.transsion.mi.sdk.ta.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * Network state from ConnectivityManager, and the short codes recorded for a request's result.
 */
public class NetworkUtils {

    /**
     * The ordinal is what ta_http_event records as the network type.
     */
    public enum NetworkType {
        NETWORK_NONE,
        NETWORK_WIFI,
        NETWORK_MOBILE,
        NETWORK_UNKNOWN
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork(TaContext.getContext());
        return info != null && info.isConnected();
    }

    /**
     * Gives the same answer as isNetworkAvailable under a second name.
     */
    public static boolean checkNetworkState() {
        return isNetworkAvailable();
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        // Only Wi-Fi and mobile are told apart; Ethernet, VPN and every other connected type come
        // out as NETWORK_UNKNOWN.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.NETWORK_MOBILE;
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    /**
     * "success" stays "success"; an exception's text or a server's error body becomes a short code.
     */
    public static String getErrorType(String message) {
        // The checks run in order and the first match wins: "SocketTimeoutException" gives
        // timeout, "SSLHandshakeException" gives ssl_error, and any other text naming an Exception
        // gives io_error. Text with none of these, such as a 404 error body, gives server_error.
        if (TextUtils.isEmpty(message)) {
            return "unknown";
        }
        if ("success".equals(message)) {
            return "success";
        }
        if (message.contains("Timeout")) {
            return "timeout";
        }
        if (message.contains("UnknownHostException")) {
            return "dns_error";
        }
        if (message.contains("ConnectException")) {
            return "connect_error";
        }
        if (message.contains("SSL")) {
            return "ssl_error";
        }
        if (message.contains("Exception")) {
            return "io_error";
        }
        return "server_error";
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
