/*
 * Looks up users by one identity plus optional email, phone and map fields, then GETs the users
 * lookup endpoint. The response is returned as a String with empty JSON keys renamed.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.LookupUsers;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class LookupUsersMethod extends ApiMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params,
      ParamSource cred) throws OperationException {
    LookupUsers.LookupUsersParams lookupParams = new LookupUsers.LookupUsersParams(params);
    String userId = lookupParams.getUserId();
    String screenName = lookupParams.getScreenName();
    String email = lookupParams.getEmail();
    String mobile = lookupParams.getPhone();
    boolean mapFlag = lookupParams.isMapFlag();
    HashMap<String, String> hm = new HashMap<String, String>();
    
    // user_id wins over screen_name. Unlike the other methods, nothing is thrown when every field
    // is empty, so the request can go out with no parameters.
    if (!TextUtils.isEmpty(userId)) {
      hm.put("user_id", userId);
    } else if (!TextUtils.isEmpty(screenName)) {
      hm.put("screen_name", screenName);
    }
    
    if (!TextUtils.isEmpty(email)) {
      hm.put("email", email);
    }
    
    if (!TextUtils.isEmpty(mobile)) {
      hm.put("phone", mobile);
    }
    
    if (mapFlag) {
      hm.put("map", "1");
    }
    
    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/users/lookup.json", hm, cred);
    // The result becomes the response's toString text with every "":null pair renamed. For
    // example, {"":null,"id":1} becomes {"temp":null,"id":1}.
    json = json.toString().replaceAll("\"\":null", "\"temp\":null");
    return createResult(json);
  }
}
