/*
 * Exposes push registration, the device token, the currently active notification and the badge
 * count to the web layer, all through the shared default PushNotificationManager. Getters reply
 * through a callback with a JSON value or the literal null.
 */
package com.quarofen.webcore.modules;

import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.pushnotifications.PushNotificationManager;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * WebCore Push Notification module
 */
public class PushNotificationModule implements WebCoreModule {

	@Override
	public boolean allowMultipleInstances() { return false; }

	public void registerForNotifications() {
		// Registers only when confirmPlayServices returns true; otherwise nothing happens.
		if (PushNotificationManager.confirmPlayServices()) {
			PushNotificationManager.getDefaultManager().register();
		}
	}

	public void unregisterForNotifications() {
		PushNotificationManager.getDefaultManager().unregister();
	}

	public void getDeviceToken(String callback, final WCWebView webView) {
		String deviceToken = PushNotificationManager.getDefaultManager().getDeviceToken();
		// A null, empty or whitespace-only token answers null; any other token arrives as a
		// JSON-quoted string.
		if(StringUtils.isBlank(deviceToken)) {
			webView.call(callback, "null");
		} else {
			webView.call(callback, JSONObject.quote(deviceToken));
		}
	}

	public void getActivePushNotification(String callback, final WCWebView webView) {
		Map<String, Object> activePushNotification = PushNotificationManager.getDefaultManager().getActivePushNotificationAsMap();
		if(activePushNotification == null) {
			webView.call(callback, "null");
		} else {
			// The map is serialized by the shared Gson, so nested maps and lists become JSON
			// objects and arrays.
			webView.call(callback, QuarofenGsonNamingStrategy.getGson().toJson(activePushNotification));
		}
	}

	public void clearActivePushNotification() {
		PushNotificationManager.getDefaultManager().clearActivePushNotification();
	}

	public void setPushNotificationBadgeCount(int badgeCount) {
		PushNotificationManager.getDefaultManager().setPushNotificationBadgeCount(badgeCount);
	}

	public void clearPushNotificationBadgeCount() {
		PushNotificationManager.getDefaultManager().clearPushNotificationBadgeCount();
	}

}
