/*
 * Carries only an integer status code, which reads as 0 until setStatusCode is called.
 */
package com.quarofen.core.request;

public class WCURLResponse {
	private int _statusCode;
	
	public WCURLResponse() {
		
	}

	public int getStatusCode() {
		return _statusCode;
	}

	public void setStatusCode(int statusCode) {
		_statusCode = statusCode;
	}
}
