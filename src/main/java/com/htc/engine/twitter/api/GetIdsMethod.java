/*
 * Fetches one page of ids for a user from an endpoint whose path segment is the type value. Both
 * type and userId must be present, or OperationException code 1 is thrown before any request.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.GetIds;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class GetIdsMethod extends ApiMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params, ParamSource cred)
    throws OperationException {
    GetIds.FriendIdsParams friendIdsParams = new GetIds.FriendIdsParams(params);
    String type = friendIdsParams.getType();
    String userId = friendIdsParams.getUserId();

    // TextUtils.isEmpty treats null and "" alike, so either one aborts here.
    if (TextUtils.isEmpty(type)) {
      throw new OperationException(1,
          "empty type");
    }
    if (TextUtils.isEmpty(userId)) {
      throw new OperationException(1,
          "empty userId");
    }

    HashMap<String, String> smallparams = new HashMap<String, String>();
    smallparams.put("user_id", userId);
    smallparams.put("cursor", "-1");

    // the type is the path segment of the ids endpoint
    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/" + type + "/ids.json", smallparams, cred);
    return createResult(json);
  }
}
