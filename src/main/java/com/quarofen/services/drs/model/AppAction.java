/*
 * Mutable holder for one recorded app action: its uid, app device id, action id, action name,
 * string payload, occurrence time and bundle id. Each value is read and written through a plain
 * getter and setter pair with no checks, so any field may be null.
 */
package com.quarofen.services.drs.model;

import java.util.Date;

public class AppAction {
	private String _uid;
	private String _appDeviceId;
	private String _actionId;
	private String _action;
	private String _payload;
	/**
	 * The setter stores the caller's Date reference as is, so later changes to that Date object
	 * show through getOccurrence.
	 */
	private Date _occurrence;
	private String _bundleId;
	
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
	
	public String getAction() {
		return _action;
	}
	public void setAction(String action) {
		this._action = action;
	}
	
	public String getPayload() {
		return _payload;
	}
	public void setPayload(String payload) {
		this._payload = payload;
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
