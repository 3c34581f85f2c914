/*
 * Mutable holder for an app startup record: uid, app device id, action id, occurrence time and
 * bundle id. Its fields match AppCloseAction's, and values are stored unchecked.
 */
package com.quarofen.services.drs.model;

import java.util.Date;

public class AppStartupAction {
	private String			_uid;
	private String			_appDeviceId;
	private String			_actionId;
	/**
	 * The caller's Date object is stored by reference.
	 */
	private Date			_occurrence;
	private String			_bundleId;
	
	public String getUid() {
		return _uid;
	}
	public void setUid(String uid) {
		this._uid = uid;
	}
	
	public String getAppDeviceId() {
		return _appDeviceId;
	}
	public void setAppDeviceId(String appDeviceId) {
		this._appDeviceId = appDeviceId;
	}
	
	public String getActionId() {
		return _actionId;
	}
	public void setActionId(String actionId) {
		this._actionId = actionId;
	}
	
	public Date getOccurrence() {
		return _occurrence;
	}
	public void setOccurrence(Date occurrence) {
		this._occurrence = occurrence;
	}
	
	public String getBundleId() {
		return _bundleId;
	}
	public void setBundleId(String bundleId) {
		this._bundleId = bundleId;
	}
}
