/*
 * Keeps the push state shared by this package's services: a lazily created singleton holding a
 * weak reference to the registration handler and the bundle of the most recently shown
 * notification. register and unregister start the registration or unregistration service only
 * while a handler is still reachable; those services call back through the handler into
 * setDeviceToken or clearDeviceToken. Tokens and registration data live in application
 * preferences, while the active notification lives only in memory. Token arrival and notification
 * arrival are posted through SimpleNotificationCenter to observers added with the observe methods.
 */
package com.quarofen.pushnotifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quarofen.core.CompletionHandler;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ApplicationPreferences;
import com.quarofen.core.touch.utils.ContextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringUtils;

public class PushNotificationManager {

	/**
	 * Request code for the Play services error dialog; activity-result handling can recognise it
	 * through isPlayServicesResolutionRequest.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static PushNotificationManager _instance;
	private static String PNS_DEVICE_TOKEN_KEY = "PNS_DEVICE_TOKEN";
	private static String DEVICE_TOKEN_RECEIVED = "PNM_DEVICE_TOKEN_RECEIVED";
	private static String PUSH_NOTIFICATION_RECEIVED = "PNM_PUSH_NOTIFICATION_RECEIVED";

	private static final String PROPERTY_REGISTRATION_ID = "gcm.registration.id";
	private static final String PROPERTY_APPLICATION_VERSION = "gcm.application.version";

	/**
	 * Held weakly, so the caller must keep its own reference to the handler; once the handler is
	 * collected, getRegistrationHandler returns null and register and unregister do nothing.
	 */
	private WeakReference<PushNotificationRegistrationHandler> _registrationHandlerReference;
	/**
	 * Bundle of the notification last shown by PushNotificationIntentService, or null after
	 * clearActivePushNotification.
	 */
	private Bundle _activePushNotification;

	/**
	 * Created on the first call and reused afterwards; every class in the package reaches the
	 * shared state through this instance.
	 */
	public static PushNotificationManager getDefaultManager() {
		if (_instance == null) {
			_instance = new PushNotificationManager();
		}

		return _instance;
	}

	protected PushNotificationManager() {}

	public void setRegistrationHandler(PushNotificationRegistrationHandler registrationHandler) {
		// A null argument is ignored, so any earlier handler stays in place.
		if (registrationHandler != null) {
			_registrationHandlerReference = new WeakReference<>(registrationHandler);
		}
	}

	public PushNotificationRegistrationHandler getRegistrationHandler() {
		return (_registrationHandlerReference != null ? _registrationHandlerReference.get() : null);
	}

	public void register() {
		PushNotificationRegistrationHandler registrationHandler = getRegistrationHandler();

		if (registrationHandler != null) {
			Intent intent = new Intent(ContextUtils.getInstance().getMainActivityContext(), PushNotificationRegistrationIntentService.class);
			ContextUtils.getInstance().getMainActivityContext().startService(intent);
		}
	}

	public void unregister() {
		PushNotificationRegistrationHandler registrationHandler = getRegistrationHandler();

		if (registrationHandler != null) {
			Intent intent = new Intent(ContextUtils.getInstance().getMainActivityContext(), PushNotificationUnregistrationIntentService.class);
			ContextUtils.getInstance().getMainActivityContext().startService(intent);
		}
	}

	/**
	 * The token is saved first, together with the current version code when it is not empty, and
	 * only then are observers of DEVICE_TOKEN_RECEIVED notified, so they can already read it
	 * through getDeviceToken.
	 */
	public void setDeviceToken(String deviceToken) {
		setRegistrationId(deviceToken);
		ApplicationPreferences.setStringForKey(deviceToken, PNS_DEVICE_TOKEN_KEY);
		SimpleNotificationCenter.getInstance().notify(DEVICE_TOKEN_RECEIVED, true);
	}

	public String getDeviceToken() {
		return ApplicationPreferences.stringForKey(PNS_DEVICE_TOKEN_KEY);
	}

	public Bundle getActivePushNotification() {
		return _activePushNotification;
	}

	/**
	 * Copies each key and value of the bundle into a new HashMap, so a bundle {message=hi,
	 * applicationInForeground=true} gives a map with the same two entries; returns null when no
	 * notification is active.
	 */
	public Map<String, Object> getActivePushNotificationAsMap() {
		Map<String, Object> activeNotificationMap = null;

		if (_activePushNotification != null) {
			activeNotificationMap = new HashMap<>();
			Set<String> notificationKeys = _activePushNotification.keySet();
			Iterator<String> notificationIterator = notificationKeys.iterator();

			while (notificationIterator.hasNext()) {
				String key = notificationIterator.next();
				activeNotificationMap.put(key, _activePushNotification.get(key));
			}
		}

		return activeNotificationMap;
	}

	/**
	 * The bundle must not be null, because a flag is written into it, and it is kept as given
	 * rather than copied. applicationInForeground ends true only when the current activity is not
	 * paused, and observers are notified after the flag is set.
	 */
	public void setActivePushNotification(Bundle activePushNotification) {
		_activePushNotification = activePushNotification;
		_activePushNotification.putBoolean("applicationInForeground", false);

		if (!ContextUtils.getInstance().isCurrentActivityPaused()) {
			_activePushNotification.putBoolean("applicationInForeground", true);
		}

		SimpleNotificationCenter.getInstance().notify(PUSH_NOTIFICATION_RECEIVED, true);
	}

	/**
	 * Removes only the device token; the registration id and version written by setRegistrationId
	 * stay stored.
	 */
	public void clearDeviceToken() {
		ApplicationPreferences.removePreferenceForKey(PNS_DEVICE_TOKEN_KEY);
	}

	public void clearActivePushNotification() {
		_activePushNotification = null;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID or it was stored for another app version.
	 */
	private String getRegistrationId() {
		String registrationId = ApplicationPreferences.stringForKey(PROPERTY_REGISTRATION_ID);

		// check if app was updated; if so, clear the registration ID
		if (registrationId == null) {
			registrationId = "";
		} else {
			String registeredVersion = ApplicationPreferences.stringForKey(PROPERTY_APPLICATION_VERSION);
			String currentVersion = String.valueOf(AppUtils.getApplicationVersionCode());

			// A stored id counts only for the version code it was saved with, so an id saved under
			// 12 and read under 13 yields an empty string.
			if (!StringUtils.equals(registeredVersion, currentVersion)) {
				registrationId = "";
			}
		}

		return registrationId;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application
	 * preferences.
	 * 
	 * @param registrationId
	 *            registration ID
	 */
	private void setRegistrationId(String registrationId) {
		// A null or empty id stores nothing, leaving any earlier id and version in place.
		if (StringUtils.isNotEmpty(registrationId)) {
			String applicationVersion = String.valueOf(AppUtils.getApplicationVersionCode());
			ApplicationPreferences.setStringForKey(registrationId, PROPERTY_REGISTRATION_ID);
			ApplicationPreferences.setStringForKey(applicationVersion, PROPERTY_APPLICATION_VERSION);
		}
	}

	public void observeDeviceToken(CompletionHandler<String> onDeviceToken) {
		// Observers registered here are notified each time setDeviceToken runs.
		SimpleNotificationCenter.getInstance().register(onDeviceToken, DEVICE_TOKEN_RECEIVED);
	}

	public void stopObservingDeviceToken(CompletionHandler<String> onDeviceToken) {
		SimpleNotificationCenter.getInstance().unregister(onDeviceToken, DEVICE_TOKEN_RECEIVED);
	}

	public void observeActivePushNotification(CompletionHandler<String> onActivePushNotification) {
		// Observers registered here are notified by setActivePushNotification each time a
		// notification is shown.
		SimpleNotificationCenter.getInstance().register(onActivePushNotification, PUSH_NOTIFICATION_RECEIVED);
	}

	public void stopObservingActivePushNotification(CompletionHandler<String> onActivePushNotification) {
		SimpleNotificationCenter.getInstance().unregister(onActivePushNotification, PUSH_NOTIFICATION_RECEIVED);
	}

	/**
	 * Method to verify google play services on the device
	 */
	public static boolean confirmPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

		int resultCode = apiAvailability.isGooglePlayServicesAvailable(ContextUtils.getInstance().getMainActivityContext());

		// Only SUCCESS counts as available; any other code returns false, after showing a dialog
		// first when the user can resolve the problem.
		boolean confirmed = (resultCode == ConnectionResult.SUCCESS);

		if (!confirmed) {

			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(ContextUtils.getInstance().getMainActivity(), resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
		}

		return confirmed;
	}

	public boolean isPlayServicesResolutionRequest(int requestCode) {
		return (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST);
	}

	/**
	 * Sets only the launcher badge and leaves the count stored by PushNotificationIntentService
	 * unchanged; if the launcher cannot show badges, ShortcutBadger throws and the call has no
	 * effect.
	 */
	public void setPushNotificationBadgeCount(int badgeCount) {
		// Set new badge number, number can by any integer value number
		try {
			ShortcutBadger.setBadge(ContextUtils.getInstance().getApplicationContext(), badgeCount);
		} catch (ShortcutBadgeException ex) {
			// unable to set badge count
		}
	}

	public void clearPushNotificationBadgeCount() {
		// Clear current badge count
		try {
			// Zero clears the launcher badge; a failure is ignored just as when setting a count.
			ShortcutBadger.setBadge(ContextUtils.getInstance().getApplicationContext(), 0);
		} catch (ShortcutBadgeException ex) {
			// unable to clear badge count
		}
	}
}
