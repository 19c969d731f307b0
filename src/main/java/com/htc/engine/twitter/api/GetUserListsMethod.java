/*
 * Fetches members of one list. The value is sent as list_id, and OperationException code 1 is
 * thrown if it is null or empty.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.GetUserTimeline;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class GetUserListsMethod extends ApiMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params,
      ParamSource cred) throws OperationException {
    
    // The list id is read through UserTimelineParams.getUserId, so callers must store it under
    // whatever key that accessor reads.
    String listId = new GetUserTimeline.UserTimelineParams(params).getUserId();
    if (TextUtils.isEmpty(listId)) {
      throw new OperationException(1,
          "empty listId");
    }

    HashMap<String, String> hm = new HashMap<String, String>();
    hm.put("list_id", listId);
    
    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/lists/members.json", hm, cred);
    return createResult(json);
  }

}
