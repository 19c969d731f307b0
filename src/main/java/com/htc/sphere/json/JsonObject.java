package com.htc.sphere.json;

import org.json.JSONObject;

/**
 * A JSON object on top of org.json. An absent key or a JSON null reads as null for strings,
 * objects and arrays, and as 0/false for numbers and flags.
 */
public class JsonObject {

    private final JSONObject json;

    public JsonObject(JSONObject json) {
        this.json = json;
    }

    /**
     * True when the object carries a non-null "error" entry.
     */
    public static boolean hasError(JsonObject obj) {
        return obj != null && !obj.json.isNull("error");
    }

    /**
     * A number gives its decimal text, so long ids keep every digit.
     */
    public String getString(String key) {
        return JsonArray.toText(json.isNull(key) ? null : json.opt(key));
    }

    public JsonObject getObject(String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? new JsonObject(value) : null;
    }

    public JsonArray getArray(String key) {
        org.json.JSONArray value = json.optJSONArray(key);
        return value != null ? new JsonArray(value) : null;
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public long getLong(String key) {
        return json.optLong(key);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean fallback) {
        return json.optBoolean(key, fallback);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
