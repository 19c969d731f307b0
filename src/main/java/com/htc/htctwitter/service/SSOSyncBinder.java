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

	/**
	 * Adds no transaction codes of its own; every incoming call gets Binder's default handling.
	 */
	@Override
	protected boolean onTransact(int paramInt1, Parcel paramParcel1,
			Parcel paramParcel2, int paramInt2) throws RemoteException {

		return super.onTransact(paramInt1, paramParcel1, paramParcel2,
				paramInt2);
	}

}
