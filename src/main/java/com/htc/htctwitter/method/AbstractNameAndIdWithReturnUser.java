/*
 * Adds a result step to the name-and-id base. A JSON object result becomes a TwitterUser, exposed
 * by getUser. Any other result shape leaves the user as it was, which is null at first.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.htctwitter.model.TwitterUser;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonObject;
import com.htc.sphere.operation.ParamSource;

public abstract class AbstractNameAndIdWithReturnUser extends AbstractNameAndId {

	private TwitterUser user = null;
	
	public AbstractNameAndIdWithReturnUser(Context context, ParamSource client) {
		super(context, client);
	}

	public TwitterUser getUser() {
		return this.user;
	}

	@Override
	protected void onResult(Object result) throws OperationException {
		if(result instanceof JsonObject) {
			this.user = new TwitterUser(((JsonObject)result), null);
		}
	}
	
}
