/*
 * Stand-in for Google Play services' ConnectionResult, which is not served on Maven Central; plays
 * the host's part only. Holds just the status code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
