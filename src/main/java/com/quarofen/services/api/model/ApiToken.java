/*
 * Holds the access token string parsed from the token response's result.
 */
package com.quarofen.services.api.model;

public class ApiToken {


	private String _accessToken;

	public String getAccessToken() {
		return _accessToken;
	}

	public void setAccessToken(String value) {
		_accessToken = value;
	}

}
