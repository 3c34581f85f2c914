/*
 * Stand-in for Google Play services' GoogleApiAvailability, which is not served on Maven Central;
 * plays the host's part only. This host always has Play services present, so it reports SUCCESS
 * and never has an error for the user to resolve.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * SUCCESS is the only code this host gives, and it is not an error.
	 */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	/**
	 * No error can be resolved here, so there is no dialog to show.
	 */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return null;
	}
}
