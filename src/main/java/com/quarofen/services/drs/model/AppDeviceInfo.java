/*
 * Mutable description of one app install on one device: uid, bundle id, installed version, app
 * device id, model, platform with its version, and the Wi-Fi and Bluetooth MAC addresses. Every
 * accessor is a plain getter or setter, so fields start as null and hold whatever a caller sets,
 * with no format or consistency checks between them.
 */
package com.quarofen.services.drs.model;

public class AppDeviceInfo {
	private String _uid;
	private String _bundleId;
	private String _installedVersion;
	private String _appDeviceId;
	private String _model;
	/**
	 * Holds one of the AppPlatform constants or null; there is no default, so readers must handle
	 * an unset platform.
	 */
	private AppPlatform _platform;
	/**
	 * Kept as a free-form string, separate from the platform enum, so it is not validated against
	 * the platform.
	 */
	private String _platformVersion;
	/**
	 * Both MAC addresses are stored as plain strings exactly as given; no format is enforced.
	 */
	private String _wifiMacAddress;
	private String _bluetoothMacAddress;
	
	public String getUid() {
		return _uid;
	}
	public void setUid(String uid) {
		this._uid = uid;
	}
	
	public String getBundleId() {
		return _bundleId;
	}
	public void setBundleId(String bundleId) {
		this._bundleId = bundleId;
	}
	
	public String getInstalledVersion() {
		return _installedVersion;
	}
	public void setInstalledVersion(String installedVersion) {
		this._installedVersion = installedVersion;
	}
	
	public String getAppDeviceId() {
		return _appDeviceId;
	}
	public void setAppDeviceId(String appDeviceId) {
		this._appDeviceId = appDeviceId;
	}
	
	public String getModel() {
		return _model;
	}
	public void setModel(String model) {
		this._model = model;
	}
	
	public AppPlatform getPlatform() {
		return _platform;
	}
	public void setPlatform(AppPlatform platform) {
		this._platform = platform;
	}
	
	public String getWifiMacAddress() {
		return _wifiMacAddress;
	}
	public void setWifiMacAddress(String wifiMacAddress) {
		this._wifiMacAddress = wifiMacAddress;
	}
	
	public String getBluetoothMacAddress() {
		return _bluetoothMacAddress;
	}
	public void setBluetoothMacAddress(String bluetoothMacAddress) {
		this._bluetoothMacAddress = bluetoothMacAddress;
	}
	
	public String getPlatformVersion() {
		return _platformVersion;
	}
	public void setPlatformVersion(String platformVersion) {
		this._platformVersion = platformVersion;
	}
	
}
