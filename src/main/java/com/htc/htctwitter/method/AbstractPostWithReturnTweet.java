/*
 * Base for posting operations whose JSON object result is parsed into one Status. It is built with
 * no context, client or params, and the tweet stays null until an object result arrives.
 */
package com.htc.htctwitter.method;

import com.htc.htctwitter.model.Status;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonObject;

public abstract class AbstractPostWithReturnTweet extends TwitterOperationAdapter {
	private Status tweet;

	public Status getTweet() {
		return this.tweet;
	}

	@Override
	protected void onResult(Object result) throws OperationException {
		if( result instanceof JsonObject ) {
			this.tweet = new Status((JsonObject)result, null);
		}
	}

	protected AbstractPostWithReturnTweet() {
		super(null, null, null);
	}

}
