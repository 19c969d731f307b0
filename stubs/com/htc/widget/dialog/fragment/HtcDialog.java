// Stand-in for the phone maker's dialog widget library (HtcDialog), a DialogFragment over the
// platform's AlertDialog and ProgressDialog, reporting to a DialogListener.
package com.htc.widget.dialog.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.widget.dialog.fragment.manager.DialogListener;

public class HtcDialog extends DialogFragment {

	public static final String TYPE_PROGRESS_HORIZONTAL = "progress_horizontal";
	public static final String TYPE_MESSAGE = "message";

	private DialogListener listener;

	public void setDialogListener(DialogListener listener) {
		this.listener = listener;
	}

	public int getDialogId() {
		return getArguments().getInt("id");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog dialog;
		if (TYPE_PROGRESS_HORIZONTAL.equals(args.getString("type"))) {
			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog = progress;
		} else {
			dialog = new AlertDialog.Builder(getActivity()).create();
		}
		dialog.setTitle(args.getString("title"));
		dialog.setMessage(args.getString("message"));
		DialogInterface.OnClickListener click = (d, which) -> {
			if (listener != null)
				listener.onDialogButtonClick(this);
		};
		if (args.getString("positive_text") != null)
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, args.getString("positive_text"), click);
		if (args.getString("negative_text") != null)
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, args.getString("negative_text"), click);
		dialog.setOnShowListener(d -> {
			if (listener != null)
				listener.onDialogShow(this);
		});
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null)
			listener.onDialogCancel(this);
	}

	/** A dismissed dialog, by a button or otherwise, gives its result. */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null)
			listener.onDialogResult(this);
	}
}
