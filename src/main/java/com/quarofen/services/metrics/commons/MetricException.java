package com.quarofen.services.metrics.commons;

import java.util.Date;

/**
 * Deprecated record of one exception reported from a device. The stack trace is kept as a single
 * string, and all fields stay null until set.
 */
@Deprecated
public class MetricException {
	
	private String _uid;
	private String _deviceExceptionId;
	private String _stacktrace;
	private Date _occurrence;
	/**
	 * Reference to the owning session, stored as given with no check against its start or end
	 * dates.
	 */
	private MetricSession _metricSession;
	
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
	 * @return the deviceExceptionId
	 */
	public String getDeviceExceptionId() {
		return _deviceExceptionId;
	}
	/**
	 * @param deviceExceptionId the deviceExceptionId to set
	 */
	public void setDeviceExceptionId(String deviceExceptionId) {
		_deviceExceptionId = deviceExceptionId;
	}
	/**
	 * @return the occurrence
	 */
	public Date getOccurrence() {
		return _occurrence;
	}
	/**
	 * @param occurrence the occurrence to set
	 */
	public void setOccurrence(Date occurrence) {
		_occurrence = occurrence;
	}
	/**
	 * @return the stacktrace
	 */
	public String getStacktrace() {
		return _stacktrace;
	}
	/**
	 * @param stacktrace the stacktrace to set
	 */
	public void setStacktrace(String stacktrace) {
		_stacktrace = stacktrace;
	}
	/**
	 * @return the metricSession
	 */
	public MetricSession getMetricSession() {
		return _metricSession;
	}
	/**
	 * @param metricSession the metricSession to set
	 */
	public void setMetricSession(MetricSession metricSession) {
		_metricSession = metricSession;
	}
}
