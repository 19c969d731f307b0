/*
 * Shared helper for requests keyed by a single id. It returns a fresh map holding only id, or
 * throws OperationException code 1 when the id is null or empty.
 */
package com.htc.engine.twitter.api;

import android.text.TextUtils;

import com.htc.htctwitter.params.IdParams;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public abstract class IdBaseMethod extends ApiMethod {
  protected HashMap<String, String> buildIdParams(IdParams params)
    throws OperationException {
    String id = params.getId();
    HashMap<String, String> hm = new HashMap<String, String>();
    if (TextUtils.isEmpty(id)) {
      throw new OperationException(1,
          "empty id");
    }
    hm.put("id", id);
    return hm;
  }
}
