/*
 * Stand-in for the maker's JSON library, which is not to be had here: the two calls the SDK makes,
 * handed on to Gson, with @TserializedName naming a field in the JSON.
 */
package com.transsion.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.transsion.json.annotations.TserializedName;

public class Tson {

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(field -> {
                TserializedName name = field.getAnnotation(TserializedName.class);
                return name != null ? name.name() : FieldNamingPolicy.IDENTITY.translateName(field);
            })
            .create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
