/*
 * Base for clients of a web service. It holds the settings with the service location and turns a
 * path into a WCURLRequest against it. The deprecated createRequest pair builds a request for the
 * caller to send, while postToWebservice serializes an object and posts it at once. Both routes
 * read the settings field, so settings must be set through the newer constructor or
 * setServiceClientSettings before any request is made. Without them createRequest returns null and
 * postToWebservice only logs.
 */
package com.quarofen.services;

import android.util.Log;

import com.quarofen.core.application.KMApplication;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.touch.utils.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class ServiceClient {


	private ServiceClientSettings _serviceClientSettings;
	
	/**
	 * Only the deprecated constructor sets this; createRequest places it between the location and
	 * the path.
	 */
	@Deprecated
	private String _name;
	
	/**
	 * Leaves the settings null, so createRequest returns null until setServiceClientSettings is
	 * called.
	 */
	@Deprecated
	public ServiceClient(String name){
		_name = name;
	}
	
	public ServiceClient(ServiceClientSettings serviceClientSettings){
		_serviceClientSettings = serviceClientSettings;
	}
	
	@Deprecated
	protected ServiceClientSettings getServiceClientSettings(){
		return _serviceClientSettings;
	}
	
	@Deprecated
	protected void setServiceClientSettings(ServiceClientSettings serviceClientSettings){
		_serviceClientSettings = serviceClientSettings;
	}
	
	@Deprecated
	protected WCURLRequest createRequest(String path, WCURLRequest.HttpMethod httpMethod) {
		
		WCURLRequest wcrequest = null;
		
		// A missing settings object is reported as a null request rather than an exception.
		if (_serviceClientSettings == null){
			
			wcrequest = null;
			
		} else {

			// No separator is added between location and name: location "svc/", name "users" and
			// path "list" yield "svc/users/list", so the location must end with its own slash.
			wcrequest = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), _serviceClientSettings.getWebServiceLocation() + _name + "/" + path);
			wcrequest.setHttpMethod(httpMethod);
			
		}
		
		return wcrequest;
		
	}
	
	/**
	 * Builds the request through the two-argument overload, then attaches the body with the given
	 * MIME type.
	 */
	@Deprecated
	protected WCURLRequest createRequest(String path, WCURLRequest.HttpMethod httpMethod, String body, String mimeType) {
		
		WCURLRequest wcrequest = createRequest(path, httpMethod);
		wcrequest.setBody(body, mimeType);
		
		return wcrequest;
		
	}
	
	/**
	 * Post an object (and the objects included) to the webservice.
	 * @param webservicePath The webservice to post.
	 * @param objectToPost The object to be posted to the webservice.
	 * @param requestCallback The callback that will be called when the webservice request resolves.
	 */
	protected void postToWebservice(String webservicePath, Object objectToPost, WCURLRequest.WCURLRequestCallback requestCallback){
		
		if (_serviceClientSettings == null){
			
			Log.e(getClass().getName(), "Cannot post to webservice without ServiceClientSettings");
			
		} else if (objectToPost == null){
			
			Log.e(getClass().getName(), "Cannot post an non-existong object");
			
		} else {
			
			// Unlike createRequest, a slash is added after the location and no name is used:
			// location "svc" and path "orders" give "svc/orders".
			WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), _serviceClientSettings.getWebServiceLocation() + "/" + webservicePath);
			request.setHttpMethod(WCURLRequest.HttpMethod.POST);
			
			// Serialize the object
			try {
				
				String json = JSONUtils.toJson(objectToPost);
				// A blank JSON string or a serialization exception leaves the body unset here, yet
				// the request below is still sent.
				if (StringUtils.isNotBlank(json)){
					
					request.setBody(json, "application/json");
					
				} else {
					
					Log.e(getClass().getName(), "Cannot post an empty object");
					
				}
				
			} catch (Exception ex){
				
				ex.printStackTrace();
				
			}
			
			// The callback is handed to WCURLRequest; neither logged early exit above calls it.
			request.performAsyncRequest(requestCallback);
			
		}
		
	}
	
}
