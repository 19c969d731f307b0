package com.htc.htctwitter;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the plug-in's screens. Subclasses run their own onCreate / onResume bodies only when
 * {@link #created} / {@link #resumed} are set, and shape the window through the hooks below.
 */
public class TwitterActivity extends Activity {

	/** Set once onCreate has done its work; false when the activity finished there instead. */
	protected boolean created = false;

	/** Set while the activity is resumed. */
	protected boolean resumed = false;

	/** The window's background colour resource, or 0 to keep the theme's. */
	protected int getBackgroundColorRes() {
		return 0;
	}

	/** False hides the status bar (full-screen window). */
	protected boolean isStatusBarVisible() {
		return true;
	}

	/** True gives the window a translucent pixel format, so what is behind shows through. */
	protected boolean isTransparentWindow() {
		return true;
	}

	/** True finishes an activity the system re-creates from saved state instead of restoring it. */
	protected boolean isFinishOnCreateAllowed() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && isFinishOnCreateAllowed()) {
			finish();
			return;
		}
		if (getBackgroundColorRes() != 0)
			getWindow().setBackgroundDrawableResource(getBackgroundColorRes());
		if (!isStatusBarVisible())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (isTransparentWindow())
			getWindow().setFormat(PixelFormat.TRANSLUCENT);
		created = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}
}
