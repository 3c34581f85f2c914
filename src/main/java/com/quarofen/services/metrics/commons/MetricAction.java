package com.quarofen.services.metrics.commons;

import java.util.Date;

/**
 * Deprecated record of one action reported from a device. It is a plain mutable bean with no
 * checks: every field stays null until set, and nothing ties _occurrence or _metricSession to the
 * session's own dates.
 */
@Deprecated
public class MetricAction {
	
	private String _uid;
	private String _deviceActionId;
	private String _identifier;
	private String _payload;
	private Date _occurrence;
	/**
	 * Holds the session reference as given. The setter neither checks that the session is open nor
	 * links back from it.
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
	 * @return the deviceActionId
	 */
	public String getDeviceActionId() {
		return _deviceActionId;
	}
	/**
	 * @param deviceActionId the deviceActionId to set
	 */
	public void setDeviceActionId(String deviceActionId) {
		_deviceActionId = deviceActionId;
	}
	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return _identifier;
	}
	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier) {
		_identifier = identifier;
	}
	/**
	 * @return the payload
	 */
	public String getPayload() {
		return _payload;
	}
	/**
	 * @param payload the payload to set
	 */
	public void setPayload(String payload) {
		_payload = payload;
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
