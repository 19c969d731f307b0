/*
 * Removes the current authorization off the main thread after the user confirms the deauthorize
 * dialog. Progress dialog 1 is shown while the background step clears the default account, turns
 * sync off for every device account of the login type, logs out with no account name and deletes
 * all contacts. Afterwards the dialog is dismissed and the activity finished.
 */
package com.htc.htctwitter.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.htctwitter.SyncConfig;
import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.sense.socialnetwork.twitter.R;

class LogoutTask extends AsyncTask<Void, Void, Void> {

	final LoginActivity activity;

	LogoutTask(LoginActivity activity) {
		this.activity = activity;
	}

	/**
	 * Makes each account unsyncable on every configured authority and also stops automatic sync on
	 * the sso authority, so nothing syncs again after logout.
	 */
	private void disableSync() {
		AccountManager am = AccountManager.get(activity);
		Account[] accounts = am
				.getAccountsByType("com.twitter.android.auth.login");
		if (accounts != null && accounts.length != 0) {
			for (Account account : accounts) {
				for (String syncAuthority : SyncConfig.syncAuthorities) {
					ContentResolver.setSyncAutomatically(account,
							syncAuthority, false);
					ContentResolver.setIsSyncable(account, syncAuthority, 0);
				}
				ContentResolver.setSyncAutomatically(account,
						"com.htc.sense.htctwitter.sso", false);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		if (activity.dialog != null)
			activity.dialog.showProgress(1, false,
					activity.getString(R.string.twitter_st_processing), null);
	}

	protected Void logoutInBackground(Void... params) {
		Log.d(LoginActivity.TAG, "logoutOldAccount");

		TwitterAccountUtils.cancelDefaultAccount(activity, false);

		disableSync();
		// A null name is passed here, whereas AddAccountTask passes the previous account's name.
		TwitterAccountUtils.logout(LoginActivity.TAG, activity, null);
		TwitterAccountUtils.deleteAllContacts(activity);
		
		Log.d(LoginActivity.TAG, "logoutOldAccount finished");
		return null;
	}

	protected void finishLogout(Void result) {
		if (activity.dialog != null)
			activity.dialog.dismissProgress(1);
		// Finishing also resets the activity's DEAUTING state, so a new LoginActivity can start
		// normally.
		activity.finish();
	}

	@Override
	protected Void doInBackground(Void... params) {
		return logoutInBackground(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishLogout(result);
	}
}
