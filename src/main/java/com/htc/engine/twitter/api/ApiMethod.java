/*
 * Base for single-request operations. execute hands the connector, parameter map and credentials
 * to the subclass's executeRequest and returns the Message that the subclass builds.
 */
package com.htc.engine.twitter.api;

import android.os.Message;

import com.htc.htctwitter.connector.Connector;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public abstract class ApiMethod {
    private boolean cancelled = false;

  protected abstract Message executeRequest(Connector engine,
      HashMap<String, Object> params,
      ParamSource cred) throws OperationException;

  public Message execute(Connector engine,
      HashMap<String, Object> params,
      ParamSource cred) throws OperationException {
    return executeRequest(engine, params, cred);
  }

  public Message createResult(Object result) {
    // Takes a pooled Message with no target handler and what set to 1, and puts the response in
    // obj.
    Message msg = Message.obtain(null, 1);
    msg.obj = result;
    return msg;
  }

  public boolean isCancelled() {
      return cancelled;
    }
}
