// Stand-in for the phone maker's dialog widget library: shows HtcDialogs for one activity.
package com.htc.widget.dialog.fragment.manager;

import android.app.Activity;
import android.os.Bundle;

import com.htc.widget.dialog.fragment.HtcDialog;

public class DialogManager {

	private Activity activity;

	public DialogManager(Activity activity) {
		this.activity = activity;
	}

	public void showMessageDialog(int id, String message, String title, int buttonTextRes,
			DialogListener listener) {
		if (activity == null)
			return;
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive_text", activity.getString(buttonTextRes));
		args.putBoolean("cancelable", true);
		showDialog(args, listener);
	}

	/** The bundle carries id, type, title, message, positive_text, negative_text, cancelable. */
	public void showDialog(Bundle args, DialogListener listener) {
		if (activity == null)
			return;
		HtcDialog dialog = new HtcDialog();
		dialog.setArguments(args);
		dialog.setDialogListener(listener);
		dialog.setCancelable(args.getBoolean("cancelable", true));
		dialog.show(activity.getFragmentManager(), "dialog" + args.getInt("id"));
	}

	/** Drops the activity; later calls show nothing. */
	public void release() {
		activity = null;
	}
}
