/*
 * Shared helper that turns TimelineParams into paging query parameters. The timeline methods add
 * their own keys to the fresh map it returns.
 */
package com.htc.engine.twitter.api;

import android.text.TextUtils;

import com.htc.htctwitter.params.TimelineParams;

import java.util.HashMap;

public abstract class TimelineBaseMethod extends ApiMethod {

    protected HashMap<String, String> buildTimelineParams(TimelineParams params) {
        String sinceId = params.getSinceId();
        String maxId = params.getMaxId();
        int count = params.getCount();
        boolean includeEntities = params.isIncludeEntities();
        HashMap<String, String> hm = new HashMap<String, String>();

        if (!TextUtils.isEmpty(sinceId)) {
            hm.put("since_id", sinceId);
        }

        if (!TextUtils.isEmpty(maxId)) {
            hm.put("max_id", maxId);
        }

        // A count of zero or below is left out, so the server default applies.
        if (count > 0) {
            hm.put("count", "" + count);
        }
        // include_entities is always sent, either as "1" or as the literal "false".
        if (includeEntities) {
            hm.put("include_entities", "1");
        } else {
            hm.put("include_entities", "false");
        }
        return hm;
    }

}
