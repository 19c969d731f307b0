/*
 * A future work item that sends its accounts and options to the owner's service through
 * performRequest and gives back the result Bundle unchanged.
 */
package com.htc.lib2.opensense.social;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

class AccountsTask extends AccountFutureBase.FutureWork {
	AccountsTask(AccountFutureBase owner, Handler handler, TaskLauncher launcher, Account[] accounts, Bundle options) {
		// FutureWork is an inner class of AccountFutureBase, so its superclass constructor must be
		// invoked on the owner instance.
		owner.super(handler, launcher);
		this.owner = owner;
		this.accounts = accounts;
		this.options = options;
	}

	public Bundle processResult(Bundle result) {
		return result;
	}

	@Override
	public void execute() throws RemoteException {
		this.owner.service.performRequest(this.response, this.accounts, this.options);
	}

	@Override
	public Object buildResult(Bundle result) {
		return processResult(result);
	}

	final AccountFutureBase owner;
	final Account[] accounts;
	final Bundle options;
}
