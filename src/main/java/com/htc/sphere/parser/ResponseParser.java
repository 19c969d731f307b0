package com.htc.sphere.parser;

import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns a response body into a JsonObject or a JsonArray.
 */
public class ResponseParser {

    /**
     * A body that is not a JSON object or array throws with code 5.
     */
    public static Object parse(String body) throws OperationException {
        Object value = null;
        if (body != null) {
            try {
                value = new JSONTokener(body).nextValue();
            } catch (JSONException e) {
                throw new OperationException(5, "invalid response: " + e.getMessage());
            }
        }
        if (value instanceof JSONObject) {
            return new JsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new JsonArray((JSONArray) value);
        }
        throw new OperationException(5, "invalid response: " + body);
    }
}
