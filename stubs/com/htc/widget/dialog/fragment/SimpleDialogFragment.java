// Stand-in for the phone maker's dialog widget library (SimpleDialogFragment and its controller),
// built on the platform's DialogFragment, AlertDialog and ProgressDialog.
package com.htc.widget.dialog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;

public class SimpleDialogFragment extends DialogFragment {

	public static final String TYPE_ALERT = "alert";

	public interface Callback {
		void onDialogShown(SimpleDialogFragment dialog);

		void onDialogDismissed(SimpleDialogFragment dialog);

		void onPositiveClick(SimpleDialogFragment dialog);

		void onNegativeClick(SimpleDialogFragment dialog);
	}

	private Callback callback;

	public int getDialogId() {
		return getArguments().getInt("id");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"));
		if (args.getString("positive_text") != null)
			builder.setPositiveButton(args.getString("positive_text"), (d, which) -> {
				if (callback != null)
					callback.onPositiveClick(this);
			});
		if (args.getString("negative_text") != null)
			builder.setNegativeButton(args.getString("negative_text"), (d, which) -> {
				if (callback != null)
					callback.onNegativeClick(this);
			});
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(d -> {
			if (callback != null)
				callback.onDialogShown(this);
		});
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (callback != null)
			callback.onDialogDismissed(this);
	}

	/** Shows the fragment dialogs and the progress dialogs of one activity. */
	public static class DialogController {
		private Activity activity;
		private final SparseArray<ProgressDialog> progress = new SparseArray<>();

		public DialogController(Activity activity) {
			this.activity = activity;
		}

		/** The bundle carries id, type, title, message, positive_text, negative_text, cancelable. */
		public void showDialog(Bundle args, Callback callback) {
			if (activity == null)
				return;
			SimpleDialogFragment fragment = new SimpleDialogFragment();
			fragment.setArguments(args);
			fragment.callback = callback;
			fragment.setCancelable(args.getBoolean("cancelable", true));
			fragment.show(activity.getFragmentManager(), "dialog" + args.getInt("id"));
		}

		public void showProgress(int id, boolean cancelable, String message,
				DialogInterface.OnCancelListener cancelListener) {
			if (activity == null)
				return;
			dismissProgress(id);
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
			dialog.show();
			progress.put(id, dialog);
		}

		public void dismissProgress(int id) {
			ProgressDialog dialog = progress.get(id);
			if (dialog != null) {
				dialog.dismiss();
				progress.remove(id);
			}
		}

		/** Dismisses the progress dialogs and drops the activity; later calls do nothing. */
		public void release() {
			for (int i = 0; i < progress.size(); i++)
				progress.valueAt(i).dismiss();
			progress.clear();
			activity = null;
		}
	}
}
