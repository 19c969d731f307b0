/*
 * Base for operations built with no context, client or params object.
 */
package com.htc.htctwitter.method;

public abstract class AbstractId extends TwitterOperationAdapter {

	protected AbstractId() {
		super(null, null, null);
	}
}
