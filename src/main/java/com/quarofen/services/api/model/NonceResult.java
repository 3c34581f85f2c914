package com.quarofen.services.api.model;

/**
 * getResult() is the nonce that ApiClient puts under "nonce" in the signed authentication JSON.
 */
public class NonceResult {

	private String _result;

	/**
	 * @return The _result
	 */
	public String getResult() {
		return _result;
	}

	/**
	 * @param value The _result to set
	 */
	public void setResult(String value) {
		_result = value;
	}
}
