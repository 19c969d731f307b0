// Stand-in for the phone maker's dialog widget library: the listener an HtcDialog reports to.
package com.htc.widget.dialog.fragment.manager;

import com.htc.widget.dialog.fragment.HtcDialog;

public interface DialogListener {
	/** The dialog was dismissed. */
	void onDialogResult(HtcDialog dialog);

	void onDialogButtonClick(HtcDialog dialog);

	void onDialogCancel(HtcDialog dialog);

	void onDialogShow(HtcDialog dialog);
}
