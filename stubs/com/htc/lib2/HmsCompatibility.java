// Stand-in for the phone maker's HMS compatibility check: the device is usable when the HSP
// package com.htc.sense.hsp is installed at MIN_HSP_VERSION or later.
package com.htc.lib2;

import android.content.Context;
import android.content.pm.PackageManager;

public class HmsCompatibility {

	public static final String HSP_PACKAGE = "com.htc.sense.hsp";
	public static final int MIN_HSP_VERSION = 1;

	public enum Status {
		HSP_READY, HSP_UPDATE_REQUIRED, ERROR_HSP_NOT_SUPPORTED
	}

	public static class HmsException extends Exception {
		public HmsException(String message) {
			super(message);
		}
	}

	/** Throws IllegalArgumentException for a null context. */
	public static Status check(Context context) throws HmsException {
		if (context == null)
			throw new IllegalArgumentException("context == null");
		try {
			int version = context.getPackageManager().getPackageInfo(HSP_PACKAGE, 0).versionCode;
			return version < MIN_HSP_VERSION ? Status.HSP_UPDATE_REQUIRED : Status.HSP_READY;
		} catch (PackageManager.NameNotFoundException e) {
			return Status.ERROR_HSP_NOT_SUPPORTED;
		}
	}
}
