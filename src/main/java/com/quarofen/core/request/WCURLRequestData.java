/*
 * Holds what one request produced: the request object, its response, the raw body bytes and an
 * exception. Each value is stored and returned exactly as passed, with no checks, so any field may
 * be null.
 */
package com.quarofen.core.request;

public class WCURLRequestData {
	private WCURLRequest _request;
	private WCURLResponse _response;
	/**
	 * May be set even when no response object is present.
	 */
	private byte[] _responseBytes;
	private Exception _exception;
	
	public WCURLRequestData() {
		
	}

	public WCURLRequest getRequest() {
		return _request;
	}

	public void setRequest(WCURLRequest request) {
		_request = request;
	}

	public WCURLResponse getResponse() {
		return _response;
	}

	public void setResponse(WCURLResponse response) {
		_response = response;
	}

	public byte[] getResponseBytes() {
		return _responseBytes;
	}

	public void setResponseBytes(byte[] responseBytes) {
		_responseBytes = responseBytes;
	}

	public Exception getException() {
		return _exception;
	}

	public void setException(Exception exception) {
		this._exception = exception;
	}	
}
