/*
 * Builds a JSONObject through chained add calls and carries it across processes as a Parcelable.
 * Most add overloads lowercase the key and prefix it with an underscore before storing, so callers
 * pass bare names and the stored keys read like _name. JSON put failures are swallowed or only
 * logged rather than thrown. Parceling writes the whole object as one JSON string, and the Parcel
 * constructor parses it back.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.mi.sdk.ta.core.utils.L;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for holding json data as json object.
 *
 */
public class TAnalyticsJson implements Parcelable {

    /**
     * Created empty by the no-arg and Bundle constructors, and parsed from a string by the Parcel
     * constructor.
     */
    private JSONObject jsonObject;

    public TAnalyticsJson() {

        this.jsonObject = new JSONObject();

    }

    /**
     * Every bundle value goes through String.valueOf, so numbers and booleans are stored as
     * strings and a null value as the text null. Keys are rewritten the same way as in add(String,
     * String).
     */
    public TAnalyticsJson(Bundle bundle) {

        this.jsonObject = new JSONObject();

        if (null != bundle) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                String value = String.valueOf(bundle.get(key));
                add(key, value);
            }
        }
    }

    /**
     * Add key value pair to the json.
     */
    public TAnalyticsJson add(String key, String value) {

        // Null becomes the literal text null, so the key is still stored; JSONObject.put with null
        // would remove the key instead.
        if (null == value) {
            value = "null";

        }
        // For example, the key UserId is stored as _userid.
        key = "_" + key.toLowerCase();

        try {
            this.jsonObject.put(key, value);

        } catch (Exception e) {

        }

        return this;
    }

    /**
     * Uses the same key rewriting as the String overload, and the value keeps its JSON boolean
     * type.
     */
    public TAnalyticsJson add(String key, boolean value) {

        key = "_" + key.toLowerCase();

        try {
            this.jsonObject.put(key, value);

        } catch (Exception e) {

        }

        return this;
    }

    public TAnalyticsJson add(String key, int value) {

        key = "_" + key.toLowerCase();

        try {
            this.jsonObject.put(key, value);

        } catch (Exception e) {

        }

        return this;
    }

    public TAnalyticsJson add(String key, long value) {

        key = "_" + key.toLowerCase();

        try {
            this.jsonObject.put(key, value);

        } catch (Exception e) {

        }

        return this;
    }

    /**
     * JSONObject.put throws for NaN or infinite doubles. That exception is swallowed here, so such
     * a value is left out.
     */
    public TAnalyticsJson add(String key, double value) {

        key = "_" + key.toLowerCase();

        try {
            this.jsonObject.put(key, value);

        } catch (Exception e) {

        }

        return this;
    }

    /**
     * A null bundle leaves the object unchanged. Entries are copied into a nested object stored
     * under the lowercased key, and inner keys are kept as they are.
     */
    public TAnalyticsJson add(String key, Bundle bundle) {

        if (null == bundle) {
            return this;

        }
        key = key.toLowerCase();

        Set<String> keys = bundle.keySet();
        JSONObject jsonObject = new JSONObject();
        try {
            for (String k : keys) {
                jsonObject.put(k, bundle.get(k));
            }

            // Reached only if every inner put succeeded. Otherwise the nested object is not
            // attached.
            this.jsonObject.put(key, jsonObject);

        } catch (Exception e) {
            L.e(e);
        }

        return this;
    }

    /**
     * Add a json array to the json object.
     */
    public TAnalyticsJson add(String key, List<Bundle> list) {

        // Each bundle becomes one JSON object whose keys get an underscore prefix but keep their
        // case. The array is stored only if every element converts. A null list throws inside the
        // try and is only logged.
        key = "_" + key.toLowerCase();

        try {
            JSONArray jsArray = new JSONArray();
            for (Bundle bundle : list) {
                Set<String> keys = bundle.keySet();
                JSONObject jsonObject = new JSONObject();
                for (String k : keys) {
                    jsonObject.put("_" + k, bundle.get(k));
                }
                jsArray.put(jsonObject);
            }
            this.jsonObject.put(key, jsArray);

        } catch (Exception e) {

            L.e(e.toString());
        }

        return this;
    }

    public JSONObject getJsonObject() {

        return jsonObject;

    }

    /**
     * Expects the stored key, including the underscore prefix that add puts in front.
     */
    @SuppressWarnings("unused")
    public boolean has(String key) {

        if (null != jsonObject && jsonObject.has(key)) {
            return true;

        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The whole object travels as one string. createFromParcel passes the parcel to the Parcel
        // constructor, which reverses this step.
        dest.writeString(jsonObject.toString());
    }

    public static final Creator<TAnalyticsJson> CREATOR = new Creator<TAnalyticsJson>() {
        @Override
        public TAnalyticsJson createFromParcel(Parcel source) {

            return new TAnalyticsJson(source);
        }

        @Override
        public TAnalyticsJson[] newArray(int size) {

            return new TAnalyticsJson[size];
        }
    };

    public TAnalyticsJson(Parcel source) {

        try {
            this.jsonObject = new JSONObject(source.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
