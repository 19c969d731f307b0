/*
 * Shared helper that names one user for a request. user_id wins when present and screen_name is
 * the fallback. With neither, it throws OperationException code 1.
 */
package com.htc.engine.twitter.api;

import android.text.TextUtils;

import com.htc.htctwitter.params.UserParams;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public abstract class UserBaseMethod extends ApiMethod {
  protected HashMap<String, String> buildUserParams(UserParams params)
    throws OperationException {
    String userId = params.getUserId();
    String screenName = params.getScreenName();
    HashMap<String, String> hm = new HashMap<String, String>();
    
    if (!TextUtils.isEmpty(userId)) {
      hm.put("user_id", userId);
    } else if (!TextUtils.isEmpty(screenName)) {
      hm.put("screen_name", screenName);
    } else {
      throw new OperationException(1,
          "empty userId or screenName");
    }
    return hm;
  }
}
