/*
 * Mutable holder of the service location that ServiceClient prefixes to its request URLs; a later
 * change affects only URLs built afterwards.
 */
package com.quarofen.services;

public class ServiceClientSettings {


	private String _webServiceLocation;

	public ServiceClientSettings(String webServiceLocation){
		_webServiceLocation = webServiceLocation;
	}
	
	public String getWebServiceLocation(){
		return _webServiceLocation;
	}
	
	public void setWebServiceLocation(String webServiceLocation){
		_webServiceLocation = webServiceLocation;
	}
	
}
