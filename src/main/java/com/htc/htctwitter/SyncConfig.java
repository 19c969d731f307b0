/*
 * Lists the sync authorities whose syncable flag the provider's schema upgrade resets for each
 * account.
 */
package com.htc.htctwitter;

public interface SyncConfig {

	public static final String[] syncAuthorities = {
		"com.htc.sense.htctwitter.users"
	};
	
}
