/*
 * Searches users. A non-empty query goes into the parameter map as q and is sent by GET to the
 * user search endpoint, with the response wrapped by createResult. An empty query fails with code
 * 1 before any request.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.method.SearchUser.SearchUsersParams;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class SearchUsersTask extends ApiMethod{
	
	@Override
	protected Message executeRequest(Connector conn, HashMap<String, Object> params, ParamSource ps) throws OperationException {
		SearchUsersParams param = new SearchUsersParams(params);
		String query = param.getQuery();
		if(TextUtils.isEmpty(query))
			throw new OperationException(1,"empty query");
		HashMap<String, String> qparams = new HashMap<String, String>();
		qparams.put("q", query);
		return createResult(conn.fetch("GET", "https://api.twitter.com/1.1/users/search.json", qparams, ps));
	}
}
