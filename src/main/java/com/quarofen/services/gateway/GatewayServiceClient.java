/*
 * Registers the current Android device with the "gateway" service through one process-wide
 * instance held in a static field and created lazily. activate creates that instance or replaces
 * its settings, and registerActiveDevice then reuses it. Registration builds a Device from
 * DeviceUtils and AppUtils values, serialises it to JSON and POSTs it asynchronously to
 * "device/register". getActiveDevice and getActiveOperatingSystem are public and need no instance,
 * so other code can build the same device description.
 */
package com.quarofen.services.gateway;

import android.os.Build;

import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.DeviceUtils;
import com.quarofen.core.touch.utils.JSONUtils;
import com.quarofen.services.ServiceClient;
import com.quarofen.services.ServiceClientSettings;
import com.quarofen.services.commons.Device;
import com.quarofen.services.commons.OperatingSystem;

/**
 * The Class GatewayServiceClient.
 */
@Deprecated
public class GatewayServiceClient extends ServiceClient {

	/**
	 * The _service client.
	 */
	private static GatewayServiceClient
			_serviceClient;

	/*****************************************************************************************************************
	 * CONVENIENCE METHODS
	 */
	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Activate.
	 * 
	 * @param settings
	 *            the settings
	 */
	public static void activate(ServiceClientSettings settings) {
		// The returned instance is discarded; the call exists only to create the singleton or
		// apply new settings to it.
		GatewayServiceClient.getActiveInstance(settings);
	}

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Register active device.
	 */
	public static void registerActiveDevice() {
		// If activate has not run yet, the no-argument overload creates the instance without any
		// settings, so activate should come first for the settings to be used.
		GatewayServiceClient
				.getActiveInstance()
				.mRegisterActiveDevice();
	}

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the active instance.
	 * 
	 * @return the active instance
	 */
	private static GatewayServiceClient getActiveInstance() {
		// Lazy creation: the first caller makes the instance and every later call returns that
		// same object.
		if (GatewayServiceClient._serviceClient == null) {
			// create an instance
			GatewayServiceClient._serviceClient = new GatewayServiceClient();
		}
		return GatewayServiceClient._serviceClient;
	}

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the active instance.
	 * 
	 * @param settings
	 *            the settings
	 * @return the active instance
	 */
	private static GatewayServiceClient getActiveInstance(ServiceClientSettings settings) {
		if (GatewayServiceClient._serviceClient == null) {
			// create an instance
			GatewayServiceClient._serviceClient = new GatewayServiceClient(settings);
		}
		// Runs even when the instance already exists, so each activate call replaces the settings
		// from any earlier one; on first creation the constructor has already applied the same
		// settings.
		GatewayServiceClient._serviceClient.setServiceClientSettings(settings);
		return GatewayServiceClient._serviceClient;
	}

	/**
	 * Instantiates a new gateway service client.
	 */
	private GatewayServiceClient() {
		super("gateway");
	}

	/**
	 * Instantiates a new gateway service client.
	 * 
	 * @param settings
	 *            the settings
	 */
	private GatewayServiceClient(ServiceClientSettings settings) {
		super("gateway");
		this.setServiceClientSettings(settings);
	}

	private void mRegisterActiveDevice() {
		Device device = GatewayServiceClient.getActiveDevice();
		String deviceJSON = JSONUtils.toJson(device);

		// The body is the device JSON sent with an application/json content type; the path is
		// given relative to the service.
		WCURLRequest request = this.createRequest("device/register", WCURLRequest.HttpMethod.POST, deviceJSON, "application/json");
		// The call returns before the request completes, and the empty callback drops the
		// response, data and any exception, so callers of registerActiveDevice never learn the
		// outcome.
		request.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {

			@Override
			public void response(WCURLRequest request, WCURLResponse response, byte[] data, Exception exception) {

			}

		});
	}

	public static Device getActiveDevice() {
		Device device = new Device();
		// The device id is the Wi-Fi MAC address, the same value as the wifiMacAddress set below;
		// DeviceUtils is read for it twice.
		device.setDeviceId(DeviceUtils.getWifiMacAddress());
		device.setModel(DeviceUtils.getDeviceModel());
		device.setOperatingSystem(GatewayServiceClient.getActiveOperatingSystem());
		device.setWifiMacAddress(DeviceUtils.getWifiMacAddress());
		device.setBluetoothMacAddress(DeviceUtils.getBluetoothMacAddress());
		return device;
	}

	public static OperatingSystem getActiveOperatingSystem() {
		// The type is fixed to ANDROID; the name comes from AppUtils.getOsCodeName and the version
		// from Build.VERSION.RELEASE, the user-visible release string such as "4.4.2".
		OperatingSystem os = new OperatingSystem(OperatingSystem.OperatingSystemType.ANDROID);
		os.setName(AppUtils.getOsCodeName());
		os.setVersion(Build.VERSION.RELEASE);
		return os;
	}
}
