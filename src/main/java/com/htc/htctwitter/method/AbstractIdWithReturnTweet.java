/*
 * Base for id-style operations that turn a JSON object result into a single Status, read back
 * through getTweet.
 */
package com.htc.htctwitter.method;

import com.htc.htctwitter.model.Status;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonObject;

public abstract class AbstractIdWithReturnTweet extends AbstractId {

	private Status tweet;

	public Status getTweet() {
		return this.tweet;
	}
	
	/**
	 * Results that are not a JsonObject leave tweet unchanged, which is null on a new instance.
	 */
	@Override
	protected void onResult(Object result) throws OperationException {
		if(result instanceof JsonObject) {
			this.tweet = new Status(((JsonObject)result), null);
		}
	}

}
