/*
 * Shows a compatibility or update prompt and links to the app store. The not-compatible action
 * shows an OK dialog with id 0. The update action posts a notification and shows a dialog with id
 * 1, whose button opens the store page of a fixed package. UPDATE_AP, sent by that notification,
 * opens the store page for the package in its data string. Pausing also finishes the activity, so
 * the prompt never lingers.
 */
package com.htc.htctwitter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.sense.socialnetwork.twitter.R;
import com.htc.widget.dialog.fragment.HtcDialog;
import com.htc.widget.dialog.fragment.manager.DialogListener;
import com.htc.widget.dialog.fragment.manager.DialogManager;

public class HMSUpdateActivity extends TwitterActivity implements DialogListener {

	private static final String logTag = HMSUpdateActivity.class.getSimpleName();
	/**
	 * Created only for the dialog actions and left null for UPDATE_AP; the show methods check it
	 * before use and onDestroy releases it.
	 */
	private DialogManager updateDialog = null;

	@Override
	protected int getBackgroundColorRes() {
		return android.R.color.transparent;
	}

	/**
	 * Dialog id 0 is the not-compatible prompt; both its result and its button only finish the
	 * activity.
	 */
	private void showUnauthorizedDialog(){
		if(updateDialog != null)
			updateDialog.showMessageDialog(0, 
					getString(R.string.twitter_unauthorized_device_message),
					getString(R.string.twitter_unauthorized_device_title),
					R.string.twitter_va_ok,this);
	}

	private void showUpdateHspDialog(){
		if(updateDialog != null){
			Bundle bundle = new Bundle();
			bundle.putInt("id",  1);
			bundle.putString("type",  HtcDialog.TYPE_MESSAGE);
			bundle.putString("title",  getString(R.string.twitter_update_hsp_title));
			bundle.putString("message",  getString(R.string.twitter_update_hsp_message));
			bundle.putString("positive_text",  getString(R.string.twitter_update_hsp));
			bundle.putBoolean("cancelable", true);
			updateDialog.showDialog(bundle, this);
		}
	}


	@Override
	public void onDialogResult(HtcDialog dialog) {
		// Callbacks that arrive while the activity is already finishing are ignored.
		if(!isFinishing()){
			int dialogId = dialog.getDialogId();
			if (dialogId == 0) {
				finish();
			} else if(dialogId == 1){
				finish();
			}
		}
	}

	@Override
	public void onDialogButtonClick(HtcDialog dialog) {
		if(!isFinishing()){
			int dialogId = dialog.getDialogId();
			if(dialogId == 0){
				finish();
			}
			// Only the update dialog's button opens the store, for the fixed package that needs
			// updating, before finishing.
			if(dialogId == 1){
				HMSUpdateNotifier.openMarketForPackage(this, "com.htc.sense.hsp");
				finish();
			}
		}
	}

	@Override
	public void onDialogCancel(HtcDialog dialog) {

	}

	@Override
	public void onDialogShow(HtcDialog dialog) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any pending update notification is removed first, whichever action started the activity.
		HMSUpdateNotifier.cancelUpdateNotify(this);
		String action = getIntent().getAction();
		
		// UPDATE_AP comes from the notification's PendingIntent; its data string is the package
		// name that showUpdateNotify stored there.
		if("com.htc.sense.hms.intent.UPDATE_AP".equals(action)){
			String dataString = getIntent().getDataString();
			if(!TextUtils.isEmpty(dataString)){
				HMSUpdateNotifier.openMarketForPackage(this, dataString);
			}
			finish();
		}else{			
			updateDialog = new DialogManager(this);
	
			if("com.htc.sense.hms.intent.NOT_COMPATIBLE_DEVICE".equals(action)){
				showUnauthorizedDialog();
			}else if("com.htc.sense.hms.intent.NOTIFY_UPDATE_HSP".equals(action)){
				// The notification outlives this activity, which ends on pause, so the user can
				// still reach the store from it later.
				HMSUpdateNotifier.showUpdateNotify(this, getString(R.string.twitter_update_hsp_title), 
						getString(R.string.twitter_update_hsp_notify_message, getString(R.string.twitter_app_name)),
						"com.htc.sense.hsp");
				showUpdateHspDialog();
			}else{
				finish();
			}
		}

	}

	@Override
	protected boolean isFinishOnCreateAllowed() {
		return false;
	}

	@Override
	protected boolean isTransparentWindow() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(updateDialog != null){
			updateDialog.release();
			updateDialog = null;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		HMSUpdateNotifier.cancelUpdateNotify(this);
		String action = intent.getAction();
		
		// When the activity is reused, only UPDATE_AP is handled; other actions just clear the
		// notification.
		if("com.htc.sense.hms.intent.UPDATE_AP".equals(action)){
			String dataString = intent.getDataString();
			if(!TextUtils.isEmpty(dataString)){
				HMSUpdateNotifier.openMarketForPackage(this, dataString);
			}
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the prompt, for example by pressing Home, ends the activity.
		finish();
	}

	/**
	 * Static helpers sharing one notification slot, the tag and id pair, so posting replaces and
	 * cancelling removes the same notification.
	 */
	public static class HMSUpdateNotifier{
		public static void cancelUpdateNotify(Context context){
			Log.d(logTag, "cancelUpdateNotify");
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel("hms update notify", 9990);
		}

		public static void openMarketForPackage(Context context, String packageName){
			if(context != null && ! TextUtils.isEmpty(packageName)){
				cancelUpdateNotify(context);
				Log.d(logTag, "packageName: " + packageName);
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setData(Uri.parse("market://details?id=" + packageName));
				try{
					context.startActivity(it);
				}catch (Exception e) {
					e.printStackTrace();
					Log.e(logTag, "open market ap failed");
				}
			}
		}

		public static void showUpdateNotify(Context context, String title, String text, String data){
			Log.d(logTag, "showUpdateNotify");
			// Posts nothing unless context, title, text and data are all non-empty.
			if(context != null && ! TextUtils.isEmpty(title)
					&& ! TextUtils.isEmpty(text)
					&& ! TextUtils.isEmpty(data)){
				cancelUpdateNotify(context);
				Intent intent = new Intent(context, HMSUpdateActivity.class);
				intent.setAction("com.htc.sense.hms.intent.UPDATE_AP");
				// The package name is carried as the intent data, so getDataString returns it when
				// the notification is tapped.
				intent.setData(Uri.parse(data));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.stat_notify_fota)
				.setContentIntent(pendingIntent)
				.setContentTitle(title)
				.setContentText(text);
				Notification fotaNotification = new Notification.BigTextStyle(builder).setBigContentTitle(title).bigText(text).build();
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify("hms update notify", 9990, fotaNotification);
			}
		}

	}
}
