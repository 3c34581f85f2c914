package com.quarofen.services.metrics.commons;

import java.util.Date;

/**
 * Deprecated session record. The setters enforce no order between start, pause and end, and they
 * do not keep _closed in step with _sessionEnd. Any such rule has to be applied by whoever fills
 * this object.
 */
@Deprecated
public class MetricSession {
	
	private String _uid;
	private String _applicationId;
	private String _applicationVersion;
	private String _deviceId;
	private String _deviceSessionId;
	private Date _sessionStart;
	/**
	 * Holds a single pause time. Setting it again overwrites the earlier value, so only the last
	 * pause is kept.
	 */
	private Date _sessionPause;
	private Date _sessionEnd;
	/**
	 * Starts false and changes only through setClosed. Setting _sessionEnd does not close the
	 * session.
	 */
	private boolean _closed;
	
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
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return _applicationId;
	}
	/**
	 * @param applicationId the applicationId to set
	 */
	public void setApplicationId(String applicationId) {
		_applicationId = applicationId;
	}
	/**
	 * @return the applicationVersion
	 */
	public String getApplicationVersion() {
		return _applicationVersion;
	}
	/**
	 * @param applicationVersion the applicationVersion to set
	 */
	public void setApplicationVersion(String applicationVersion) {
		_applicationVersion = applicationVersion;
	}
	
	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return _deviceId;
	}
	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		_deviceId = deviceId;
	}
	/**
	 * @return the deviceSessionId
	 */
	public String getDeviceSessionId() {
		return _deviceSessionId;
	}
	/**
	 * @param deviceSessionId the deviceSessionId to set
	 */
	public void setDeviceSessionId(String deviceSessionId) {
		_deviceSessionId = deviceSessionId;
	}
	/**
	 * @return the sessionStart
	 */
	public Date getSessionStart() {
		return _sessionStart;
	}
	/**
	 * @param sessionStart the sessionStart to set
	 */
	public void setSessionStart(Date sessionStart) {
		_sessionStart = sessionStart;
	}
	/**
	 * @return the sessionPause
	 */
	public Date getSessionPause() {
		return _sessionPause;
	}
	/**
	 * @param sessionPause the sessionPause to set
	 */
	public void setSessionPause(Date sessionPause) {
		_sessionPause = sessionPause;
	}
	/**
	 * @return the sessionEnd
	 */
	public Date getSessionEnd() {
		return _sessionEnd;
	}
	/**
	 * @param sessionEnd the sessionEnd to set
	 */
	public void setSessionEnd(Date sessionEnd) {
		_sessionEnd = sessionEnd;
	}
	
	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return _closed;
	}
	/**
	 * @param closed the closed to set
	 */
	public void setClosed(boolean closed) {
		_closed = closed;
	}
}
