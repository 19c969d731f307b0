/*
 * Fetches a single tweet by id. The shared id helper requires a non-empty id.
 */
package com.htc.engine.twitter.api;

import android.os.Message;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.GetTweetById;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class GetTweetByIdMethod extends IdBaseMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params, ParamSource cred)
    throws OperationException {
    GetTweetById.TweetByIdParams tweetByIdParams = new GetTweetById.TweetByIdParams(params);
    HashMap<String, String> hm = buildIdParams(tweetByIdParams);
    // When the flag is false, include_my_retweet is left out entirely rather than sent as 0.
    if (tweetByIdParams.isIncludeMyRetweet()) {
      hm.put("include_my_retweet", "1");
    }
    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/statuses/show.json", hm, cred);
    return createResult(json);
  }
}
