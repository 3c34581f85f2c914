/*
 * Builds WCURLRequest objects against one base URL. Every createRequest overload ends in the
 * four-argument version, which joins the path and any query string, sets headers by response type,
 * sets the HTTP method and a timeout, and adds credentials. The body overload builds the request
 * the same way and then attaches the body.
 */
package com.quarofen.services.rest;

import com.quarofen.core.application.KMApplication;
import com.quarofen.core.http.MapQuery;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLRequest.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class RESTClient {
	private String _url;
	private String _authUsername;
	private String _authPassword;
	
	public enum RESTResponseType { DEFAULT, ANY, JSON, XML }
	
	public RESTClient(String url) {
		_url = url;
	}
	
	public RESTClient(String url, String authUsername, String authPassword) {
		this(url);
		_authUsername = authUsername;
		_authPassword = authPassword;
	}
	
	public WCURLRequest createRequest(String method, HttpMethod httpMethod) {
		return this.createRequest(method, RESTResponseType.JSON, httpMethod);
	}
	
	public WCURLRequest createRequest(String method, RESTResponseType responseType, HttpMethod httpMethod) {
		return this.createRequest(method, null, responseType, httpMethod);
	}
	
	public WCURLRequest createRequest(String method, Map<String, String> parameters, HttpMethod httpMethod) {
		return this.createRequest(method, parameters, RESTResponseType.JSON, httpMethod);
	}
	
	public WCURLRequest createRequest(String method, Map<String, String> parameters, RESTResponseType responseType, HttpMethod httpMethod) {
		String requestURL = _url + method;
		if (parameters != null) {
			requestURL += "?" + MapQuery.urlEncodeUTF8(parameters);
		}
		WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), requestURL);
		
		// JSON and DEFAULT set the same JSON headers, and ANY sets none. A null responseType
		// throws NullPointerException here, because switching on a null enum does.
		switch (responseType) {
		case JSON:
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Accept", "application/json");
			break;
		case XML:
			request.setHeader("Content-Type", "application/xml");
			request.setHeader("Accept", "application/xml");
			break;
		case ANY:
			break;
		default:
			request.setHeader("Content-Type", "application/json");
			request.setHeader("Accept", "application/json");
			break;
		}
		
		request.setHttpMethod(httpMethod);
		request.setTimeout(3600);

		// Credentials are attached when either value is non-null, so a username with a null
		// password is still passed on. They are scoped to the request's own host.
		if ( _authUsername != null || _authPassword != null) {
			request.setCredentials(request.getHost(), _authUsername, _authPassword);
		}
		
		return request;
	}
	
	public WCURLRequest createRequest(String method, String body, Map<String, String> parameters, RESTResponseType responseType, HttpMethod httpMethod) throws UnsupportedEncodingException {
		// Headers, method and credentials are set first, then the body is added to that request.
		WCURLRequest request = this.createRequest(method, parameters, responseType, httpMethod);
		request.setBody(body);
		
		return request;
	}
}
