/*
 * Base for the app-supplied handler: subclasses give the sender id, and token arrival or removal
 * updates the token stored by PushNotificationManager.
 */
package com.quarofen.pushnotifications;

public abstract class PushNotificationRegistrationHandler {
	public abstract String getSenderId();

	public void register(String deviceToken) {
		PushNotificationManager.getDefaultManager().setDeviceToken(deviceToken);
	}

	public void unregister() {
		PushNotificationManager.getDefaultManager().clearDeviceToken();
	}
}
