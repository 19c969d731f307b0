/*
 * Runs a geocoded search of the tweet search endpoint. The query is required. Count, latitude,
 * longitude and radius in km are written straight into the URL's query string, while the separate
 * parameter map stays empty.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.SearchLocations;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class SearchLocationsMethod extends ApiMethod {

  @Override
  protected Message executeRequest(Connector engine,
      HashMap<String, Object> params,
      ParamSource cred) throws OperationException {
    SearchLocations.SearchLocationsParams searchLocationsParams = new SearchLocations.SearchLocationsParams(params);
    String query = searchLocationsParams.getQuery();
    int count = searchLocationsParams.getCount();
    double latitude = searchLocationsParams.getLatitude();
    double longitude = searchLocationsParams.getLongitude();
    int radius = searchLocationsParams.getRadius();
    
    if (TextUtils.isEmpty(query)) {
      throw new OperationException(1,
          "empty query");
    }

    // Stays empty: every parameter is already in the URL built below.
    HashMap<String, String> hm = new HashMap<String, String>();
    try {
      StringBuilder buffer = new StringBuilder(200);
      buffer.append("https://api.twitter.com").append("/1.1/search/tweets.json");
      // Example: count 20, latitude 37.5, longitude -122.25, radius 10 and query "coffee shop"
      // give ?count=20&geocode=37.5,-122.25,10km&q=coffee+shop. URLEncoder turns the space into +.
      buffer.append("?count=").append(count).append("&geocode=")
          .append(latitude).append(",").append(longitude).append(",")
          .append(radius).append("km");
      buffer.append("&q=").append(URLEncoder.encode(query, "UTF-8"));
      Object json = engine.fetch("GET", buffer.toString(), hm, cred);
      return createResult(json);
    } catch (UnsupportedEncodingException e) {
      throw new OperationException(1,
          e.toString());
    }
  }
}
