/*
 * Fetches trends for one place. The IdParams id becomes the id parameter through the shared
 * helper, which throws OperationException code 1 when it is empty, and the GET result is wrapped
 * in a Message.
 */
package com.htc.engine.twitter.api;

import android.os.Message;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.params.IdParams;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class GetWoeidTrendsMethod extends IdBaseMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params, ParamSource cred)
    throws OperationException {
    IdParams woeidParams = new IdParams(params);
    HashMap<String, String> hm = buildIdParams(woeidParams);
    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/trends/place.json", hm, cred);

    return createResult(json);
  }
}
