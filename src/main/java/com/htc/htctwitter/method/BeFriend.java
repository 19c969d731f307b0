/*
 * User-addressed operation that reuses the base's id, screen name and user-result handling.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.sphere.operation.ParamSource;

public class BeFriend extends AbstractNameAndIdWithReturnUser {

	public BeFriend(Context context, ParamSource client) {
		super(context, client);
	}

}
