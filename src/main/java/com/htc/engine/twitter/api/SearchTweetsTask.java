/*
 * Searches tweets by building the whole request URL by hand and fetching it by GET. The URL's
 * query string holds count, the encoded query, an optional max_id and include_entities=false, so
 * the parameter map passed to fetch stays empty.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.SearchTweets.SearchTweetsParams;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class SearchTweetsTask extends ApiMethod{
	
	@Override
	protected Message executeRequest(Connector conn, HashMap<String, Object> params, ParamSource ps) throws OperationException {
		SearchTweetsParams param = new SearchTweetsParams(params);
		String query = param.getQuery();
		int count = param.getCount();
		String lastId = param.getMaxId();
		// A null or empty query fails with code 1 before any request is made.
		if(TextUtils.isEmpty(query))
			throw new OperationException(1,"empty query");
		HashMap<String, String> qparams = new HashMap<String, String>();
		try {
			StringBuilder url = new StringBuilder(200);
			url.append("https://api.twitter.com")
				.append("/1.1/search/tweets.json")
				.append("?count=")
				.append(count)
				.append("&q=")
				.append(URLEncoder.encode(query,"UTF-8"));
			// max_id is added only when a last id is given, so a first-page search leaves it out.
			if(!TextUtils.isEmpty(lastId)){
				url.append("&max_id=");
				url.append(lastId);
			}
				url.append("&include_entities=false");
			return createResult(conn.fetch("GET", url.toString(), qparams, ps));
		} catch (UnsupportedEncodingException e) {
			throw new OperationException(1,e.toString());
		}
	}
}
