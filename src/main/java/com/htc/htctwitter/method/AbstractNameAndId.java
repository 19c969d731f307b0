/*
 * Base for operations aimed at one user by id or screen name. Both setters write into the
 * UserParams object created here and handed to the superclass.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.htctwitter.params.UserParams;
import com.htc.sphere.operation.ParamSource;

public abstract class AbstractNameAndId extends TwitterOperationAdapter {

	protected UserParams userParams = null;
	
	public AbstractNameAndId(Context context, ParamSource client) {
		super(context, client, new UserParams());
		// The cast assumes getParams returns the UserParams passed up above, so the setters change
		// that same object.
		this.userParams = (UserParams) this.getParams();
	}

	public void setUserId(String userId) {
		this.userParams.setUserId(userId);
	}

	public void setScreenName(String screenName) {
		this.userParams.setScreenName(screenName);
	}
}
