/*
 * Posts a new tweet. The status parameters are built by the base class's buildStatusParams with
 * its flag set to true, sent by POST to the status update endpoint, and the response is wrapped
 * with createResult.
 */
package com.htc.engine.twitter.api;

import android.os.Message;

import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.params.StatusParams;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class UpdateTweetTask extends StatusBaseMethod {
	@Override
	protected Message executeRequest(Connector conn, HashMap<String, Object> params, ParamSource ps)
	throws OperationException {
		StatusParams param = new StatusParams(params);
		HashMap<String, String> qparams = buildStatusParams(param,true);
		return createResult(conn.fetch("POST","https://api.twitter.com/1.1/statuses/update.json", qparams, ps));
	}

}
