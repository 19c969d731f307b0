/*
 * Parses trend names and queries. The constructor reads one trend object, and parseTrends flattens
 * an array of groups, each holding a trends array, into one list in input order.
 */
package com.htc.htctwitter.model;

import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Trend {
    public String name = null;
    public String query = null;

    public Trend() {
    }

    /**
     * Throws for null, or when JsonObject.hasError(json) is true, using the "error" field as the message.
     */
    public Trend(JsonObject json) throws OperationException {
        if (json == null) {
            throw new OperationException(5, "empty obj");
        }
        if (JsonObject.hasError(json)) {
            throw new OperationException(5, json.getString("error"));
        }

        name = json.getString("name");
        query = json.getString("query");
    }

    /**
     * Null groups, groups without a trends array and null trend entries are skipped. Example:
     * groups holding 2 and 3 trends give a list of 5. Any trend that throws aborts the whole list.
     */
    public static List<Trend> parseTrends(JsonArray objArray) throws OperationException {
        if (objArray == null) {
            throw new OperationException(5, "empty objArray");
        }

        List<Trend> result = new ArrayList<Trend>();
        int groupCount = objArray.length();
        for (int i = 0; i < groupCount; ++i) {
            JsonObject json = objArray.getObject(i);
            if (json != null) {
                JsonArray array = json.getArray("trends");
                if (array != null) {
                    int trendCount = array.length();
                    for (int j = 0; j < trendCount; ++j) {
                        JsonObject trendJson = array.getObject(j);
                        if (trendJson != null) {
                            result.add(new Trend(trendJson));
                        }
                    }
                }
            }
        }
        return result;
    }
}
