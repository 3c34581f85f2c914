/*
 * Gson target for the token response: the token under result plus a success flag that ApiClient
 * never checks.
 */
package com.quarofen.services.api.model;

public class ApiTokenResult {


	private ApiToken _result;
	private boolean _success;

	public ApiToken getResult() {
		return _result;
	}

	public void setResult(ApiToken value) {
		_result = value;
	}

	public boolean isSuccess() {
		return _success;
	}

	public void setSuccess(boolean value) {
		_success = value;
	}

}
