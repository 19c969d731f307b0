/*
 * Fetches a user's timeline and sends a GET to the user timeline endpoint. The shared paging and
 * entity parameters are built first, then the user is named, then include_rts is set to 1 or 0.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.GetUserTimeline;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class GetUserTimelineMethod extends TimelineBaseMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params, ParamSource cred)
    throws OperationException {
    GetUserTimeline.UserTimelineParams userTimelineParams = new GetUserTimeline.UserTimelineParams(params);
    HashMap<String, String> hm = buildTimelineParams(userTimelineParams);

    String userId = userTimelineParams.getUserId();
    String screenName = userTimelineParams.getScreenName();
    // user_id takes precedence. screen_name is used only when user_id is null or empty, and with
    // neither, code 1 is thrown before any request. Example: userId "12" with screenName "x" sends
    // only user_id=12.
    if (!TextUtils.isEmpty(userId)) {
      hm.put("user_id", userId);
    } else if (!TextUtils.isEmpty(screenName)) {
      hm.put("screen_name", screenName);
    } else {
      throw new OperationException(1,
          "empty userId or screenName");
    }

    if (userTimelineParams.isIncludeRts()) {
      hm.put("include_rts", "1");
    } else {
      hm.put("include_rts", "0");
    }
    
    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/statuses/user_timeline.json", hm, cred);
    return createResult(json);
  }
}
