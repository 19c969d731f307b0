/*
 * TaskLauncher handed to syncAccounts by ContactSyncAdapter; start ignores the work and ends the
 * adapter's social connection.
 */
package com.htc.htctwitter.service;

import android.os.Bundle;

import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.lib2.opensense.social.AccountWork;
import com.htc.lib2.opensense.social.TaskLauncher;

class SocialDisconnectCallback implements TaskLauncher<Bundle> 
{
	final FriendSyncService.ContactSyncAdapter syncAdapter;
	
	SocialDisconnectCallback(final FriendSyncService.ContactSyncAdapter syncAdapter)
	{
		super();
		
		this.syncAdapter = syncAdapter;
	}

	@Override
	public void start(AccountWork<Bundle> work) {
        if (syncAdapter.socialManager != null) { // release the manager once the task is done
            try {
        		syncAdapter.socialManager.disconnect();
            } catch (Exception e) {
        		e.printStackTrace();
        		TwitterAccountUtils.DebugLog.error("FriendSyncService", "TwitterSyncStreamService manager disconnect error");
            }

        	// Cleared even when disconnect throws, so the next onPerformSync reconnects through
        	// ensureConnected instead of reusing that manager.
        	syncAdapter.socialManager = null;
        	TwitterAccountUtils.DebugLog.error("FriendSyncService", "disconnect SocialManager");
        }
	}
};
