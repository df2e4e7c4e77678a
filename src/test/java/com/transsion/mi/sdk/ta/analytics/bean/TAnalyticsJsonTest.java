/*
 * Pins how TAnalyticsJson names its keys and stores values, and checks that a Parcel round trip
 * gives identical JSON.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TAnalyticsJsonTest {

    @Test
    public void keysBundlesAndParcelRoundTrip() throws Exception {
        Bundle nested = new Bundle();
        nested.putString("Inner", "v");
        Bundle item = new Bundle();
        item.putInt("Count", 3);
        TAnalyticsJson json = new TAnalyticsJson()
                .add("UserId", "u1")
                .add("Missing", (String) null)
                .add("Paid", true)
                .add("Level", 7)
                .add("Score", 2.5)
                .add("Extra", nested)
                .add("Items", Arrays.asList(item, item));

        // As asserted, top-level keys are lower-cased with a leading underscore and a null string
        // is stored as the text "null". A nested Bundle goes under its lower-cased key without an
        // underscore and keeps its inner keys. A Bundle list becomes an array whose item keys keep
        // their case but gain the underscore.
        JSONObject o = json.getJsonObject();
        assertEquals("u1", o.getString("_userid"));
        assertEquals("null", o.getString("_missing"));
        assertTrue(o.getBoolean("_paid"));
        assertEquals(7, o.getInt("_level"));
        assertEquals(2.5, o.getDouble("_score"), 0);
        assertEquals("v", o.getJSONObject("extra").getString("Inner"));
        assertEquals(2, o.getJSONArray("_items").length());
        assertEquals(3, o.getJSONArray("_items").getJSONObject(1).getInt("_Count"));
        // has looks up the stored key, so the caller's original spelling is not found.
        assertTrue(json.has("_userid"));
        assertFalse(json.has("UserId"));

        Parcel parcel = Parcel.obtain();
        // The parcel is written, rewound to position 0 and read back, and the copy must give the
        // same JSON text, key order included.
        json.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TAnalyticsJson copy = TAnalyticsJson.CREATOR.createFromParcel(parcel);
        assertEquals(o.toString(), copy.getJsonObject().toString());
    }

    @Test
    public void bundleConstructorStoresValuesAsText() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("Age", 30);
        bundle.putString("Name", null);
        // The Bundle constructor stores every value as text, so the int 30 reads back as "30" and
        // a null string as "null".
        JSONObject o = new TAnalyticsJson(bundle).getJsonObject();
        assertEquals("30", o.get("_age"));
        assertEquals("null", o.get("_name"));
    }
}
