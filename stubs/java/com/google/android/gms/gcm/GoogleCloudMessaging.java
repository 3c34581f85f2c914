/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which is not served on Maven Central;
 * plays the host's part only. Holds just the scope the app asks InstanceID tokens for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
