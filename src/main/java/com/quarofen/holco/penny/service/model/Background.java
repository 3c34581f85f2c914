/*
 * Holds a uid and a closing date as unvalidated strings behind getters and setters; both stay null
 * until set.
 */
package com.quarofen.holco.penny.service.model;

public class Background {

	private String _uid;
	private String _closingDate;
	
	public Background() {
	}

	public String getUid() {
		return _uid;
	}

	public void setUid(String uid) {
		this._uid = uid;
	}

	public String getClosingDate() {
		return _closingDate;
	}

	public void setClosingDate(String closingDate) {
		this._closingDate = closingDate;
	}

}
