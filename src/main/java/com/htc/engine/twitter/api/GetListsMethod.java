/*
 * Fetches the lists endpoint with no query parameters. The incoming params map is ignored, so only
 * the credentials shape the request.
 */
package com.htc.engine.twitter.api;

import android.os.Message;

import com.htc.htctwitter.connector.Connector;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public class GetListsMethod extends ApiMethod {
  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params, ParamSource cred)
    throws OperationException {

    // Passes null, not an empty map, as the parameter map.
    Object json = engine.fetch("GET", "https://api.twitter.com/1.1/lists/list.json", null, cred);
    return createResult(json);
  }
}
