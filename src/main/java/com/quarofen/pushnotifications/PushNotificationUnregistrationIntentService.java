/*
 * Runs on the IntentService worker thread to delete the instance ID token for the handler's sender
 * id, then lets the registration handler clear the stored device token. SENT_TOKEN_TO_SERVER ends
 * false whether the deletion succeeds or fails.
 */
package com.quarofen.pushnotifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.quarofen.core.touch.utils.ApplicationPreferences;

public class PushNotificationUnregistrationIntentService extends IntentService {
	private static final String TAG = "PushNotificationUnregistrationIntentService";

	public PushNotificationUnregistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			// The stored token is cleared only after deleteToken returns, so a failed deletion
			// leaves the token in preferences.
			instanceID.deleteToken(
					PushNotificationManager.getDefaultManager().getRegistrationHandler().getSenderId(),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			Log.i(TAG, "GCM Registration Deleted Token");

			sendUnregistrationToServer();

			// The token is no longer registered
			ApplicationPreferences.setBooleanForKey(false, "SENT_TOKEN_TO_SERVER");
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token removal", e);
			// Mark the token as not sent
			ApplicationPreferences.setBooleanForKey(false, "SENT_TOKEN_TO_SERVER");
		}
	}

	private void sendUnregistrationToServer() {
		PushNotificationManager.getDefaultManager().getRegistrationHandler().unregister();
	}
}
