/*
 * Shared helper for status-posting requests. It checks the status text and builds a map with
 * status and, when a location is set, lat and long.
 */
package com.htc.engine.twitter.api;

import android.location.Location;
import android.text.TextUtils;

import com.htc.htctwitter.params.StatusParams;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public abstract class StatusBaseMethod extends ApiMethod {

  protected HashMap<String, String> buildStatusParams(StatusParams params,
      boolean checkEmpty) throws OperationException {
    HashMap<String, String> hm = new HashMap<String, String>();
    String status = params.getStatus();
    Location location = params.getLocation();
    if (checkEmpty && TextUtils.isEmpty(status)) {
      throw new OperationException(1,
          "empty status");
    }
    // Length counts UTF-16 chars, so 141 throws even when checkEmpty is false. A null status skips
    // this check.
    if (status != null && status.length() > 140) {
      throw new OperationException(1,
          "Status must be 140 characters or less");
    }
    // With checkEmpty false, an empty status is allowed and simply left out of the map.
    if (!TextUtils.isEmpty(status)) {
      hm.put("status", status);
    }
    if (location != null) {
        hm.put("lat", "" + location.getLatitude());
        hm.put("long", "" + location.getLongitude());
    }
    return hm;
  }
}
