package com.quarofen.core.touch.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * We determine the machine's reachability by detecting it's network activity service, such as mobile data or Wifi.
 */
public class Reachability {
	/* -------------- Reachability proxy methods ---------------- */

	/**
	 * Determines whether wifi signal is available or not.
	 * 
	 * @return The network information obtainable about wifi such as whether it's
	 *         connected or not.
	 */
	public static NetworkInfo reachabilityViaWifi() {
		ConnectivityManager connManager = (ConnectivityManager) ContextUtils.getInstance()
				.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns network info, not a connected flag, so callers must check isConnected(). Android
		// returns null when the device has no Wi-Fi network type.
		return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Determines whether mobile signal is available or not.
	 * 
	 * @return The network information obtainable about mobile such as whether
	 *         it's connected or not.
	 */
	public static NetworkInfo reachabilityViaMobile() {
		ConnectivityManager connManager = (ConnectivityManager) ContextUtils.getInstance()
				.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null on devices without mobile networking, so callers must check it before use.
		return connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}
}
