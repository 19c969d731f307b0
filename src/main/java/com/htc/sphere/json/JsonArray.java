package com.htc.sphere.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array on top of org.json; an element that is missing or of another type reads as
 * null (0 for numbers).
 */
public class JsonArray {

    private final org.json.JSONArray json;

    public JsonArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JsonObject getObject(int index) {
        JSONObject value = json.optJSONObject(index);
        return value != null ? new JsonObject(value) : null;
    }

    public String getString(int index) {
        return toText(json.isNull(index) ? null : json.opt(index));
    }

    public int getInt(int index) {
        return json.optInt(index);
    }

    /** Null stays null; a number gives its decimal text rather than a double's exponent form. */
    static String toText(Object value) {
        if (value instanceof Number) {
            try {
                return JSONObject.numberToString((Number) value);
            } catch (JSONException e) {
                return value.toString();
            }
        }
        return value != null ? value.toString() : null;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
