package com.htc.htctwitter.model;

import com.htc.sphere.d.c;
import com.htc.sphere.exception.a;

import java.util.ArrayList;
import java.util.List;

public class Trend {
    public String name = null;
    public String query = null;

    public Trend() {
    }

    /**
     * Throws for null, or when c.a(json) is true, using the "error" field as the message.
     */
    public Trend(c json) throws a {
        if (json == null) {
            throw new a(5, "empty obj");
        }
        if (com.htc.sphere.d.c.a(json)) {
            throw new a(5, json.d("error"));
        }

        name = json.d("name");
        query = json.d("query");
    }

    /**
     * Flattens the "trends" array of every outer element: outer lists of 3 and 2 trends give 5
     * results. One trend that throws discards the whole list.
     */
    public static List<Trend> parseTrends(com.htc.sphere.d.b objArray) throws a {
        if (objArray == null) {
            throw new a(5, "empty objArray");
        }

        List<Trend> result = new ArrayList<Trend>();
        int trendArray = objArray.b();
        for (int i = 0; i < trendArray; ++i) {
            c json = objArray.c(i);
            if (json != null) {
                com.htc.sphere.d.b array = json.i("trends");
                if (array != null) {
                    int trendCount = array.b();
                    for (int j = 0; j < trendCount; ++j) {
                        c trendJson = array.c(j);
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
