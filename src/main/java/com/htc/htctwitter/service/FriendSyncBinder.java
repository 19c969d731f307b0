/*
 * Binder that FriendSyncService returns for binds other than the sync adapter action; onTransact
 * only defers to Binder's default handling.
 */
package com.htc.htctwitter.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class FriendSyncBinder extends Binder 
{
	final FriendSyncService service;
	
	FriendSyncBinder(final FriendSyncService service)
	{
		this.service = service;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) throws RemoteException {
		return super.onTransact(code, data, reply, flags);
	}
}
