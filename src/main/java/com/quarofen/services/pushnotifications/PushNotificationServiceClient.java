package com.quarofen.services.pushnotifications;

import com.google.gson.Gson;
import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.touch.utils.DeviceUtils;
import com.quarofen.services.ServiceClient;
import com.quarofen.services.ServiceClientSettings;
import com.quarofen.services.pushnotifications.commons.PushNotificationRegistration;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide client for the "pushnotifications" service. activate must run before the static
 * registerDeviceToken methods. Otherwise getActiveInstance() returns null and registration throws
 * a NullPointerException.
 */
public class PushNotificationServiceClient extends ServiceClient {
	
	private static PushNotificationServiceClient _serviceClient;
	
	/**
	 * Registers a device token through the active instance, without an associated user
	 * 
	 * @param deviceToken Registration ID provided by device
	 * @param projectIdentifier The project for which this device will get an update
	 */
	public static void registerDeviceToken(String deviceToken, String projectIdentifier) {
		registerDeviceToken(deviceToken, null, projectIdentifier);
	}
	
	/**
	 * Registers a device token, optionally for a user, for the provided project.
	 * 
	 * @param deviceToken Registration ID provided by device
	 * @param userId To associate this registration id with an authenticated user
	 * @param projectIdentifier The project for which this device will get an update
	 */
	public static void registerDeviceToken(String deviceToken, String userId, String projectIdentifier) {
		// Null until activate has been called at least once.
		PushNotificationServiceClient instance = PushNotificationServiceClient.getActiveInstance();
		instance.mRegisterDeviceToken(deviceToken, userId, projectIdentifier);
	}
	
	public static void activate(ServiceClientSettings serviceClientSettings) {
		getActiveInstance(serviceClientSettings);
	}
	
	/**
	 * Returns the active PushNotificationServiceClient
	 * 
	 * @return PushNotificationServiceClient
	 */
	private static PushNotificationServiceClient getActiveInstance() {		
		return _serviceClient;
	}
	
	/**
	 * Returns the active PushNotificationServiceClient with specified service client settings
	 * 
	 * @return PushNotificationServiceClient
	 */
	private static PushNotificationServiceClient getActiveInstance(ServiceClientSettings serviceClientSettings) {
		if (_serviceClient == null) {
			_serviceClient = new PushNotificationServiceClient(serviceClientSettings);
		}
		
		// Runs on every activate call, so the most recent settings replace earlier ones on the
		// single shared instance.
		_serviceClient.setServiceClientSettings(serviceClientSettings);
		
		return _serviceClient;
	}
	
	private PushNotificationServiceClient() {
		super("pushnotifications");
	}
	
	private PushNotificationServiceClient(ServiceClientSettings serviceClientSettings) {
		//Service Name is defaulted to "pushnotifications"
		super("pushnotifications");

		setServiceClientSettings(serviceClientSettings);
	}
	
	private void mRegisterDeviceToken(String deviceToken, String userId, String projectIdentifier) {
		PushNotificationRegistration pushNotificationRegistration = new PushNotificationRegistration();
		pushNotificationRegistration.setDeviceToken(deviceToken);
		pushNotificationRegistration.setProjectIdentifier(projectIdentifier);
		// The operating system is always reported as "ANDROID", whatever the device.
		pushNotificationRegistration.setOperatingSystem("ANDROID");
		
		// A null or empty userId leaves the field null, so an anonymous registration never carries
		// an empty string.
		if (StringUtils.isNotEmpty(userId)) {
			pushNotificationRegistration.setUserId(userId);
		}
		
		// The device identifier is the Wi-Fi MAC address returned by DeviceUtils.
		pushNotificationRegistration.setDeviceIdentifier(DeviceUtils.getWifiMacAddress());
		
		this.registerOrUpdatePushNotification(pushNotificationRegistration);
	}
	
	private void registerOrUpdatePushNotification(PushNotificationRegistration pushNotificationRegistration) {
		Gson gson = QuarofenGsonNamingStrategy.getGson();
		String postBody = gson.toJson(pushNotificationRegistration);
		WCURLRequest request = this.createRequest("register", WCURLRequest.HttpMethod.POST, postBody, "application/json");
		// Asynchronous: this returns before the server answers, and no result or error is passed
		// back to the caller.
		request.performAsyncRequest();
	}
}
