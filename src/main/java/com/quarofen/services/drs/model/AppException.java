/*
 * Mutable record of one exception raised in an app on a device. It holds the uid, app device id,
 * exception id, occurrence time, stack trace and bundle id, each set and read without checks.
 */
package com.quarofen.services.drs.model;

import java.util.Date;

public class AppException {
	private String _uid;
	private String _appDeviceId;
	private String _exceptionId;
	private Date _occurrence;
	/**
	 * The whole stack trace is kept as a single string, so any size or line format depends on
	 * whoever fills it.
	 */
	private String _stackTrace;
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
	
	public String getExceptionId() {
		return _exceptionId;
	}
	public void setExceptionId(String exceptionId) {
		this._exceptionId = exceptionId;
	}
	
	public Date getOccurrence() {
		return _occurrence;
	}
	public void setOccurrence(Date occurrence) {
		this._occurrence = occurrence;
	}
	
	public String getStackTrace() {
		return _stackTrace;
	}
	public void setStackTrace(String stackTrace) {
		this._stackTrace = stackTrace;
	}
	
	public String getBundleId() {
		return _bundleId;
	}
	public void setBundleId(String bundleId) {
		this._bundleId = bundleId;
	}
}
