package com.quarofen.services.pushnotifications.commons;

/**
 * Body posted by PushNotificationServiceClient as JSON. Renaming or removing a field changes the
 * keys the service receives.
 */
public class PushNotificationRegistration {
	
	/**
	 * Left unset by PushNotificationServiceClient when it builds a registration.
	 */
	private String _uid;
	private String _deviceToken;
	private String _deviceIdentifier;
	private String _userId;
	private String _operatingSystem;
	private String _projectIdentifier;
	/**
	 * Neither _sound nor _silent is set by PushNotificationServiceClient. A registration from
	 * there keeps the defaults: null sound and false for silent.
	 */
	private String _sound;
	/**
	 * Being a primitive, _silent is always present in the serialized body, even when never set.
	 */
	private boolean _silent;

	/**
	 * @return the uid
	 */
	public String getUid() {
		return _uid;
	}

	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		_uid = uid;
	}
	
	/**
	 * @return the deviceToken
	 */
	public String getDeviceToken() {
		return _deviceToken;
	}

	/**
	 * @param deviceToken the deviceToken to set
	 */
	public void setDeviceToken(String deviceToken) {
		_deviceToken = deviceToken;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return _userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		_userId = userId;
	}

	/**
	 * @return the deviceIdentifier
	 */
	public String getDeviceIdentifier() {
		return _deviceIdentifier;
	}

	/**
	 * @param deviceIdentifier the deviceIdentifier to set
	 */
	public void setDeviceIdentifier(String deviceIdentifier) {
		_deviceIdentifier = deviceIdentifier;
	}

	/**
	 * @return the operatingSystem
	 */
	public String getOperatingSystem() {
		return _operatingSystem;
	}

	/**
	 * @param operatingSystem the operatingSystem to set
	 */
	public void setOperatingSystem(String operatingSystem) {
		_operatingSystem = operatingSystem;
	}

	/**
	 * @return the projectIdentifier
	 */
	public String getProjectIdentifier() {
		return _projectIdentifier;
	}

	/**
	 * @param projectIdentifier the projectIdentifier to set
	 */
	public void setProjectIdentifier(String projectIdentifier) {
		_projectIdentifier = projectIdentifier;
	}
	
	/**
	 * @return the sound
	 */
	public String getSound() {
		return _sound;
	}

	/**
	 * @param sound the notification sound
	 */
	public void setSound(String sound) {
		_sound = sound;
	}

	/**
	 * @return the silent
	 */
	public boolean isSilent() {
		return _silent;
	}

	/**
	 * @param silent the silent to set
	 */
	public void setSilent(boolean silent) {
		_silent = silent;
	}
}
