package com.quarofen.pushnotifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A refreshed token goes through the same service that performs first registration.
 */
public class PushNotificationIDListenerService extends InstanceIDListenerService {
	/**
	 * Called if InstanceID token is updated.
	 */
	@Override
	public void onTokenRefresh() {
		// Start IntentService to register this application with GCM.
		Intent intent = new Intent(this, PushNotificationRegistrationIntentService.class);
		startService(intent);
	}
}
