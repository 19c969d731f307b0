/*
 * Checks how DeeplinkRedirectActivity routes its intent depending on whether a required package is
 * installed and on its version code. With the package present, the activity forwards the URI to
 * the Twitter app, or shows an error toast when that app can't be started. With the package
 * missing or at version code 0, it starts HMSUpdateActivity with a matching action. In every case
 * the activity ends up finishing.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.htc.sense.socialnetwork.twitter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkRedirectActivityTest {

	private static final Uri POST = Uri.parse("https://twitter.com/alice/status/42");

	/**
	 * Registers the package with the shadow package manager, so the activity sees it as installed
	 * at that version code.
	 */
	private static void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Every start uses the same status URI and runs the activity's full lifecycle through setup.
	 */
	private static DeeplinkRedirectActivity start(String action) {
		Intent intent = new Intent(action, POST);
		intent.setClassName(RuntimeEnvironment.getApplication(), DeeplinkRedirectActivity.class.getName());
		return Robolectric.buildActivity(DeeplinkRedirectActivity.class, intent).setup().get();
	}

	@Test
	public void forwardsDataUriToTwitterApp() {
		install("com.htc.sense.hsp", 1);
		DeeplinkRedirectActivity activity = start("com.htc.action.PLUGIN_VIEWPOST");
		Intent forwarded = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
		assertEquals(POST, forwarded.getData());
		assertEquals("com.twitter.android", forwarded.getPackage());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingTwitterAppShowsError() {
		install("com.htc.sense.hsp", 1);
		// checkActivities(true) makes starting an activity with no matching component fail, so the
		// Twitter app counts as missing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		DeeplinkRedirectActivity activity = start("com.htc.action.PLUGIN_PROFILE");
		assertEquals(activity.getString(R.string.twitter_no_twitter_ap_error), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedDeviceGetsHmsUpdateActivity() {
		// No package is installed yet, which gives NOT_COMPATIBLE_DEVICE; installing it at version
		// code 0 then gives NOTIFY_UPDATE_HSP.
		DeeplinkRedirectActivity activity = start("com.htc.action.PLUGIN_POST");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.htc.sense.hms.intent.NOT_COMPATIBLE_DEVICE", next.getAction());
		assertEquals(HMSUpdateActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		install("com.htc.sense.hsp", 0);
		next = shadowOf(start("com.htc.action.PLUGIN_POST")).getNextStartedActivity();
		assertEquals("com.htc.sense.hms.intent.NOTIFY_UPDATE_HSP", next.getAction());
	}
}
