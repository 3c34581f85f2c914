/*
 * Runs on the IntentService worker thread to fetch an instance ID token for the handler's sender
 * id, then passes it to the registration handler, which stores it through PushNotificationManager.
 * The SENT_TOKEN_TO_SERVER preference records whether that hand-off finished.
 */
package com.quarofen.pushnotifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.quarofen.core.touch.utils.ApplicationPreferences;

public class PushNotificationRegistrationIntentService extends IntentService {
	private static final String TAG = "PushNotificationRegistrationIntentService";

	public PushNotificationRegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			// getToken does network work and blocks, which is why it runs here in onHandleIntent
			// rather than on the main thread.
			String token = instanceID.getToken(
					PushNotificationManager.getDefaultManager().getRegistrationHandler().getSenderId(),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Log.i(TAG, "GCM Registration Token received");

			sendRegistrationToServer(token);

			// Remember that the token has been handed to the registration handler
			ApplicationPreferences.setBooleanForKey(true, "SENT_TOKEN_TO_SERVER");
		} catch (Exception e) {
			// Any failure, including a registration handler that can no longer be reached, ends
			// here with the flag set to false.
			Log.d(TAG, "Failed to complete token refresh", e);
			// Mark the token as not sent
			ApplicationPreferences.setBooleanForKey(false, "SENT_TOKEN_TO_SERVER");
		}
	}

	private void sendRegistrationToServer(String deviceToken) {
		PushNotificationManager.getDefaultManager().getRegistrationHandler().register(deviceToken);
	}
}
