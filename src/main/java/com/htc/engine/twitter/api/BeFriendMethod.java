/*
 * Sends a follow request for one user. The shared user helper picks user_id or screen_name,
 * follow=true is added, and the map is POSTed to the friendships create endpoint.
 */
package com.htc.engine.twitter.api;

import android.os.Message;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.params.UserParams;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class BeFriendMethod extends UserBaseMethod {
  @Override
  protected Message executeRequest(
      Connector engine,
      HashMap<String, Object> params,
      ParamSource cred) throws OperationException {

    UserParams userParams = new UserParams(params);
    // Throws OperationException code 1 when both userId and screenName are null or empty, so no
    // request goes out.
    HashMap<String, String> hm = buildUserParams(userParams);
    hm.put("follow", "true");
    Object json = engine.fetch("POST", "https://api.twitter.com/1.1/friendships/create.json", hm, cred);

    return createResult(json);
  }
}
