/*
 * Checks what HMSUpdateActivity does for each of three intent actions. One shows an
 * unauthorized-device dialog; another posts a notification and shows an update dialog that opens a
 * store page; the third opens the store page for the intent's data at once, with no dialog. Each
 * test starts the activity through setup and presses the dialog's positive button where there is
 * one. Every test expects the activity to finish.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.htc.sense.socialnetwork.twitter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HMSUpdateActivityTest {

	/**
	 * Makes the intent explicit for HMSUpdateActivity while keeping the caller's action and data.
	 */
	private HMSUpdateActivity start(Intent intent) {
		intent.setClassName(RuntimeEnvironment.getApplication(), HMSUpdateActivity.class.getName());
		return Robolectric.buildActivity(HMSUpdateActivity.class, intent).setup().get();
	}

	/**
	 * The click handler's work may be posted to the main thread, so the main looper is idled
	 * before the caller checks the outcome.
	 */
	private static void click(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void notCompatibleDeviceShowsUnauthorizedDialogThatFinishes() {
		HMSUpdateActivity activity = start(new Intent("com.htc.sense.hms.intent.NOT_COMPATIBLE_DEVICE"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.twitter_unauthorized_device_message),
				shadowOf(dialog).getMessage());
		click(dialog);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notifyUpdateHspPostsNotificationAndDialogOpensStore() {
		HMSUpdateActivity activity = start(new Intent("com.htc.sense.hms.intent.NOTIFY_UPDATE_HSP"));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the notification by tag and id, and requires it to be posted as soon as the
		// activity starts.
		assertNotNull(shadowOf(nm).getNotification("hms update notify", 9990));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// ProgressDialog is itself an AlertDialog, so this check is what tells the update dialog
		// apart from a progress dialog.
		assertFalse(dialog instanceof ProgressDialog);
		assertEquals(activity.getString(R.string.twitter_update_hsp_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.twitter_update_hsp_message), shadowOf(dialog).getMessage());
		click(dialog);
		Intent market = shadowOf(activity).getNextStartedActivity();
		// The store URI carries the package name as its id parameter.
		assertEquals(Uri.parse("market://details?id=com.htc.sense.hsp"), market.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateApOpensStoreForItsData() {
		// Here the package name arrives as the intent's data, and the store page opens without any
		// dialog.
		HMSUpdateActivity activity = start(new Intent("com.htc.sense.hms.intent.UPDATE_AP",
				Uri.parse("com.htc.sense.hsp")));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.htc.sense.hsp"), market.getData());
		assertTrue(activity.isFinishing());
	}
}
