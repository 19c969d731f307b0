// Stand-in for the Twitter single sign-on client library: asks the installed Twitter app's
// authorize screen for a token. The answer (an activity result) carries tk, ts, screen_name or
// sn, and user_id or ui.
package com.sso.client.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class TwitterSsoClient {

	public static final String PACKAGE = "com.twitter.android";
	/** The action of the Twitter app's authorize screen. */
	public static final String ACTION_AUTHORIZE = "com.twitter.android.AUTHORIZE";

	private final String consumerKey;
	private final String consumerSecret;

	public TwitterSsoClient(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public static boolean isClientInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Starts the authorize screen for a result; false when the Twitter app has none. */
	public boolean authorize(Activity activity, int requestCode) {
		Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(PACKAGE);
		intent.putExtra("ck", consumerKey);
		intent.putExtra("cs", consumerSecret);
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
			return false;
		activity.startActivityForResult(intent, requestCode);
		return true;
	}
}
