/*
 * Plain stand-in for Google's advertising-ID client, which is not served here. It answers as a
 * device without Google Play services: asking for the ID always fails.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * Always throws, unlike the real client, which returns an Info on a device with Google Play
     * services.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
