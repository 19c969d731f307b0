/*
 * Fetches one user's profile by GET from the users/show endpoint. The query parameters come from
 * the base class's buildUserParams applied to the request's UserParams, and the response is
 * wrapped by createResult.
 */
package com.htc.engine.twitter.api;

import android.os.Message;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.params.UserParams;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class ShowUserTask extends UserBaseMethod {

	@Override
	protected Message executeRequest(Connector conn, HashMap<String, Object> params, ParamSource ps)
	throws OperationException {
		UserParams param = new UserParams(params);
		HashMap<String, String> qparams = buildUserParams(param);
		return createResult(conn.fetch("GET", "https://api.twitter.com/1.1/users/show.json", qparams, ps));
	}

}
