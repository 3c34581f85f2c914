package com.quarofen.core.activity;

import android.os.StrictMode;

public class StrictHandler {

	/**
	 * Lets the current thread do anything, including network and disk access.
	 */
	public static void setPermitAllStrictModeThreadPolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
