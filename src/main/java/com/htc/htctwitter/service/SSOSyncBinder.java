/*
 * Binder that keeps a reference to its sync service and sends every transaction to Binder's
 * default handling.
 */
package com.htc.htctwitter.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class SSOSyncBinder extends Binder {

	final SSOSyncService service;

	SSOSyncBinder(SSOSyncService service) {
		super();
		this.service = service;
	}

	@Override
	protected boolean onTransact(int code, Parcel data,
			Parcel reply, int flags) throws RemoteException {

		// No codes of its own are decoded, so only the framework's built-in transactions are
		// answered.
		return super.onTransact(code, data, reply,
				flags);
	}

}
