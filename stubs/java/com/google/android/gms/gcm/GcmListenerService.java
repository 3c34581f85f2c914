/*
 * Stand-in for Google Play services' GcmListenerService, which is not served on Maven Central;
 * plays the host's part only. Each intent started on it (a GCM message, as GcmReceiver forwards
 * it) is handled on a worker thread: its "from" extra becomes the sender and the other extras the
 * message data given to onMessageReceived. The wake lock taken by the receiver is then released.
 */
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class GcmListenerService extends IntentService {

	public GcmListenerService() {
		super("GcmListenerService");
	}

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			// Extra that WakefulBroadcastReceiver adds to track its wake lock; not message data.
			data.remove("android.support.content.wakelockid");
			onMessageReceived(from, data);
		} finally {
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
