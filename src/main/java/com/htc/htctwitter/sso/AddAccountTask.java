/*
 * Saves a newly authorized account off the main thread, then closes the login screen with a
 * success result. onPreExecute shows progress dialog 2 on the owning LoginActivity. doInBackground
 * reads the token, secret, screen name and user id from the result intent, logs out the previous
 * account, inserts a default-account row and sets up sync for the matching device account.
 * onPostExecute dismisses dialog 2 and finishes the activity with RESULT_OK. The activity's dialog
 * controller is shared and becomes null after onDestroy, so each use is guarded.
 */
package com.htc.htctwitter.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.htctwitter.TwitterContactSyncer;
import com.htc.htctwitter.account.TweetAccountsContract;
import com.htc.sense.socialnetwork.twitter.R;

class AddAccountTask extends AsyncTask<Intent, Void, Void> {

	final LoginActivity activity;

	AddAccountTask(LoginActivity activity) {
		this.activity = activity;
	}

	/**
	 * Clears the default-account flag, then logs out by name; the name comes from the "name"
	 * extra, which LoginActivity adds only when a sync account already exists, and is otherwise
	 * null.
	 */
	private void logoutOldAccount(final String oldName) {
		Log.d(LoginActivity.TAG, "logoutOldAccount");
		TwitterAccountUtils.cancelDefaultAccount(activity, false);
		TwitterAccountUtils.logout(LoginActivity.TAG, activity, oldName);
	}

	@Override
	protected void onPreExecute() {
		// Id 2 must match the dismissProgress call in finishLogin.
		if (activity.dialog != null)
			activity.dialog.showProgress(2, false,
					activity.getString(R.string.twitter_st_processing), null);
	}

	/**
	 * Runs on the worker thread.
	 */
	protected Void saveAccount(Intent... params) {
		final Intent intent = params[0];
		String token = intent.getStringExtra("tk");
		String tokenSecret = intent.getStringExtra("ts");
		String screenName = intent.getStringExtra("screen_name");
		// Falls back to the short "sn" key when "screen_name" is missing or empty, as
		// LoginActivity does.
		if (TextUtils.isEmpty(screenName))
			screenName = intent.getStringExtra("sn");
		long userIdExtra = intent.getLongExtra("user_id", 0);
		long uiExtra = intent.getLongExtra("ui", 0);
		// Prefers "user_id" and uses "ui" only when the first is absent or zero; e.g. user_id
		// missing and ui 42 gives "42", and both missing gives "0".
		String uid = "" + (userIdExtra == 0 ? uiExtra : userIdExtra);
		logoutOldAccount(intent.getStringExtra("name"));
		Log.d(LoginActivity.TAG, "Add to db start");
		// The new row is marked as the default account with setup finished and SSL enabled.
		ContentValues values = new ContentValues();
		values.put("username", screenName);
		values.put("finish_setup", 1);
		values.put("enablessl", true);
		values.put("auth_token", token);
		values.put("oauth_token_secret", tokenSecret);
		values.put("user_id", uid);
		values.put("defaultaccount", 1);
		activity.getContentResolver()
				.insert(TweetAccountsContract.contentUri, values);
		Log.d(LoginActivity.TAG, "Add to db end");

		AccountManager am = AccountManager.get(activity);
		Account[] accounts = am
				.getAccountsByType("com.twitter.android.auth.login");
		// Sync is set up only when the device holds accounts of this type; selectAccount turns
		// sync off for every other account and returns null if none is named screenName, in which
		// case requestSync does nothing.
		if (accounts != null && accounts.length != 0) {
			Account syncAccount = activity.selectAccount(accounts, screenName);
			TwitterContactSyncer contactSyncer = new TwitterContactSyncer(
					activity.getApplicationContext(), screenName);
			contactSyncer.setUserId(uid);
			contactSyncer.createSettings();

			activity.requestSync(syncAccount);
		}
		return null;
	}

	/**
	 * Runs on the UI thread and returns the activity's own launch intent as the RESULT_OK data.
	 */
	protected void finishLogin(Void result) {
		if (activity.dialog != null)
			activity.dialog.dismissProgress(2);
		Intent intent = activity.getIntent();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	@Override
	protected Void doInBackground(Intent... params) {
		return saveAccount(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishLogin(result);
	}
}
