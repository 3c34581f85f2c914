package com.quarofen.pushnotifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;

/**
 * Hands every incoming message to the service class given to the constructor, in this app's own
 * package, holding a wake lock while that service starts.
 */
public abstract class PushNotificationBroadcastReceiver extends GcmReceiver {
    private Class<?> _intentServiceClazz;

    public PushNotificationBroadcastReceiver() {}

	/**
	 * Push notification broad cast receiver constructor
	 * 
	 * @param intentServiceClazz
	 *            PushNotificationIntentService Class
	 */
	public PushNotificationBroadcastReceiver(Class<?> intentServiceClazz) {
		// onReceive builds a component from this class name, so it must be set before any
		// broadcast arrives.
		_intentServiceClazz = intentServiceClazz;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.content.WakefulBroadcastReceiver#onReceive(android
	 * .content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Get My Component Name
		ComponentName gcmIntentServiceComponentName = new ComponentName(
				context.getPackageName(), _intentServiceClazz.getName());

		// Start My GCMIntentService
		startWakefulService(context, intent.setComponent(gcmIntentServiceComponentName));

		// Set Result code to -1 (RESULT_OK)
		setResultCode(Activity.RESULT_OK);
	}
}
