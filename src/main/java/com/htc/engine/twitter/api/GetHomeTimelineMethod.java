/*
 * Fetches the home timeline. The shared helper supplies the paging and entity parameters, and the
 * connector's GET result is wrapped in a Message.
 */
package com.htc.engine.twitter.api;

import android.os.Message;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.params.TimelineParams;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class GetHomeTimelineMethod extends TimelineBaseMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params,
      ParamSource cred) throws OperationException {
      
    TimelineParams timelineParams = new TimelineParams(params);
    HashMap<String, String> hm = buildTimelineParams(timelineParams);
    // Fixed at 1 here. The list and user timelines instead read include_rts from their params.
    hm.put("include_rts", "1");

    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/statuses/home_timeline.json", hm, cred);
    return createResult(json);
  }
}
