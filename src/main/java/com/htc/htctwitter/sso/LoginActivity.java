/*
 * Entry screen that either authorizes the device's Twitter account through single sign-on or
 * removes an existing authorization, finishing itself once its step is done. onCreate picks the
 * path: a deauthorize confirmation for an AUTH_ACCOUNT intent when a sync account exists, an
 * immediate finish when one exists otherwise, the store page when the client app is missing or
 * disabled, the client's add-account flow when it has no accounts, else the SSO request. The SSO
 * result comes back in onActivityResult, which hands the token intent to AddAccountTask, while
 * confirming the dialog runs LogoutTask. A static instance and the state field keep a second
 * screen from interrupting an authorization or logout in progress.
 */
package com.htc.htctwitter.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.SyncConfig;
import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.htctwitter.TwitterActivity;
import com.htc.htctwitter.account.ConsumerKeys;
import com.htc.htctwitter.helper.TokenExpiry;
import com.htc.sense.socialnetwork.twitter.R;
import com.htc.widget.dialog.fragment.SimpleDialogFragment;
import com.sso.client.auth.TwitterSsoClient;

public class LoginActivity extends TwitterActivity implements
		SimpleDialogFragment.Callback {

	static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Most recently created screen; finish clears it only when it still points to that object, so
	 * a newer instance is not forgotten.
	 */
	private static LoginActivity instance = null;

	/**
	 * Only AUTHING and DEAUTING are read, by a later instance's onCreate, to decide whether to
	 * back off.
	 */
	private enum AuthState {
		NONE, SHOWAUTH, SHOWDEAUTH, AUTHING, DEAUTING
	};

	private AuthState state = AuthState.NONE;
	/**
	 * Shared with AddAccountTask and LogoutTask, which show and dismiss progress through it; null
	 * before onCreate sets it and after onDestroy.
	 */
	SimpleDialogFragment.DialogController dialog = null;

	/* package */final Account selectAccount(final Account[] accounts,
			final String name) {
		// Returns the last account whose name equals name, or null; as a side effect every account
		// loses automatic sync on all configured authorities, only the match stays syncable, and
		// the sso authority is switched on for the match alone.
		Account ret = null;
		for (Account account : accounts) {
			// An empty name never matches, so all accounts become unsyncable and null is returned.
			boolean autoSync = account.name.equals(name)
					&& !TextUtils.isEmpty(name);
			for (String syncAuthority : SyncConfig.syncAuthorities) {
				ContentResolver.setSyncAutomatically(account, syncAuthority,
						false);
				ContentResolver.setIsSyncable(account, syncAuthority,
						autoSync ? 1 : 0);
			}
			ContentResolver.setSyncAutomatically(account,
					"com.htc.sense.htctwitter.sso", autoSync);
			if (autoSync)
				ret = account;
		}
		return ret;
	}

	/* package */final void requestSync(final Account account) {
		// A null account, as selectAccount returns when nothing matches, is ignored.
		if (account != null) {
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			for (String syncAuthority : SyncConfig.syncAuthorities) {

				Log.d(TAG, "sync " + syncAuthority);

				// Failures on one authority are caught and logged, so the remaining authorities
				// are still processed.
				try {

					// With global auto-sync off, enabling per-authority sync would not start
					// anything, so an expedited manual sync is requested explicitly.
					if (!ContentResolver.getMasterSyncAutomatically()) {
						Log.d(TAG, "Master Sync: false");
						ContentResolver
								.requestSync(account, syncAuthority, extras);
					}
					ContentResolver.setSyncAutomatically(account,
							syncAuthority, true);
				} catch (Exception e) {
					Log.w(TAG, "setSyncAutomatically exception");
					e.printStackTrace();
				}
			}
		}

	}

	private void showDeauthDialog(String name) {
		// Does nothing without a dialog controller. Id 0 is what both click handlers test for, and
		// the dialog is not cancelable, so one of its two buttons ends it.
		if (dialog != null) {
			state = AuthState.SHOWDEAUTH;
			Bundle bundle = new Bundle();
			bundle.putInt("id", 0);
			bundle.putString("type", SimpleDialogFragment.TYPE_ALERT);
			bundle.putString("title",
					getString(R.string.twitter_deauthorize_title));
			bundle.putString("message",
					getString(R.string.twitter_deauthorize_subtitle_account,
							name));
			bundle.putString("positive_text",
					getString(R.string.twitter_va_ok));
			bundle.putString("negative_text",
					getString(R.string.twitter_va_cancel));
			bundle.putBoolean("cancelable", false);
			dialog.showDialog(bundle, LoginActivity.this);
		}
	}

	private void startTwitterLogin() {
		// No callback is passed, so the result is not observed; the caller finishes right after.
		AccountManager.get(this).addAccount("com.twitter.android.auth.login",
				null, null, null, this, null, null);
		Log.d(TAG, "launch twitter login");
	}

	private void startSsoAuth() {
		// Finishes at once when no SSO-capable client is installed or the request fails to start;
		// otherwise the result arrives in onActivityResult.
		if (TwitterSsoClient.isClientInstalled(LoginActivity.this) == false) {
			Log.d(TAG, "no twitter client");
			finish();
		} else {
			Log.d(TAG, "start sso");
			state = AuthState.SHOWAUTH;
			ConsumerKeys consumerKey = new ConsumerKeys();
			TwitterSsoClient sso = new TwitterSsoClient(
					consumerKey.getConsumerKey(),
					consumerKey.getConsumerSecret());
			// 11111 must match the request code checked in onActivityResult.
			boolean result = sso.authorize(LoginActivity.this, 11111);
			if (!result) {
				finish();
				Log.d(TAG, "start activity failed");
			}
		}
	}

	private void deauthenticate() {
		// DEAUTING makes new instances back off until LogoutTask finishes this one.
		state = AuthState.DEAUTING;
		new LogoutTask(this).execute();
	}

	@Override
	protected int getBackgroundColorRes() {
		return android.R.color.transparent;
	}

	@Override
	public void onDialogShown(SimpleDialogFragment dialog) {

	}

	@Override
	public void onDialogDismissed(SimpleDialogFragment dialog) {
	}

	@Override
	protected boolean isStatusBarVisible() {
		return false;
	}

	@Override
	public void onNegativeClick(SimpleDialogFragment dialog) {
		// Skips clicks delivered after the screen has already started closing.
		if (!isFinishing()) {
			int dialogId = dialog.getDialogId();
			if (dialogId == 0)
				finish();
		}
	}

	@Override
	public void onPositiveClick(SimpleDialogFragment dialog) {
		if (!isFinishing()) {
			int dialogId = dialog.getDialogId();
			if (dialogId == 0)
				deauthenticate();
		}
	}

	@Override
	public void finish() {
		if (instance == this) {
			instance = null;
		}
		// Resetting state means a later onCreate no longer waits on this instance.
		state = AuthState.NONE;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set before the result is checked, so a new instance created while AddAccountTask runs
		// backs off; every failure path goes through finish, which resets it.
		state = AuthState.AUTHING;
		// Any other request code, or a canceled result, counts as failure.
		boolean success = requestCode == 11111 && resultCode == Activity.RESULT_OK;
		if (!success) {
			Log.d(TAG, "get token failed");
			finish();
		} else {
			String screenName = data.getStringExtra("screen_name");
			if (TextUtils.isEmpty(screenName))
				screenName = data.getStringExtra("sn");
			final Account syncAccount = TwitterAccountUtils
					.getSyncAccount(LoginActivity.this);
			// Nothing is saved when no name came back or it is already the sync account; e.g. sync
			// account "x" with result "x" just finishes, while result "y" goes on.
			if (TextUtils.isEmpty(screenName)
					|| (syncAccount != null && screenName
							.equals(syncAccount.name))) {
				finish();
			} else {
				// Passing the old name lets AddAccountTask log out that account before saving the
				// new one.
				if (syncAccount != null)
					data.putExtra("name", syncAccount.name);
				// The activity stays open until AddAccountTask finishes it.
				new AddAccountTask(LoginActivity.this).execute(data);
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs only when the inherited created flag is set.
		if (created) {
			TokenExpiry.cancelTokenExpiredNotification(this);
			final LoginActivity oldInstance = instance;
			// A previous screen that is still authorizing or logging out wins and this one closes;
			// otherwise the old one is closed and this one takes its place.
			if (oldInstance != null) {
				final AuthState oldState = oldInstance.state;
				if (oldState == AuthState.AUTHING
						|| oldState == AuthState.DEAUTING) {
					Log.d(TAG, "Authing or deauthing exist, return");
					finish();
					return;
				}
				oldInstance.finish();
			}
			// Must exist before showDeauthDialog, which does nothing without it.
			dialog = new SimpleDialogFragment.DialogController(this);
			instance = this;
			final Account syncAccount = TwitterAccountUtils
					.getSyncAccount(LoginActivity.this);
			final Intent intent = getIntent();
			if (intent != null
					&& "com.htc.htctwitter.AUTH_ACCOUNT".equals(intent
							.getAction()) && syncAccount != null) {
				// Account already exists -> ask the user whether to remove authorization.
				Log.d(TAG, "showAuthDB");
				showDeauthDialog(syncAccount.name);
			} else if (syncAccount != null) {
				// State that is account exist.
				Log.d(TAG, "loginAccount != null");
				finish();
			} else if (!TwitterAccountUtils.isAppEnabled(this,
					"com.twitter.android")) {
				// Twitter app is removed/disabled.
				Log.e(TAG, "Twitter client not insatall or disabled");
				final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri
						.parse("market://details?id=com.twitter.android"));
				TwitterAccountUtils.startIntentSafely(this, marketIntent);
				finish();
			} else {
				// Check account list.
				AccountManager accountMgn = AccountManager.get(this);
				Account[] accounts = accountMgn
						.getAccountsByType("com.twitter.android.auth.login");
				// No client account yet: the client's add-account flow starts and this screen
				// closes without waiting for it.
				if (accounts == null || accounts.length == 0) {
					Log.d(TAG, "accounts.length == 0");
					startTwitterLogin();
					finish();
				} else {
					startSsoAuth();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Nulling the controller makes late task callbacks skip the dialog, since both tasks check
		// for null.
		if (dialog != null) {
			dialog.release();
			dialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (resumed) {
		}

	}
}
