/*
 * Holds rows of strings. When the object is a value in a Payload, Plist.writePayload writes each
 * row wrapped in two nested arrays.
 */
package com.quarofen.plist;

import java.util.Arrays;
import java.util.List;

public class TripleArrayPayload {
	private List<String[]> _values;

	public TripleArrayPayload(String[]... values){
		_values = Arrays.asList(values);
	}
	
	public List<String[]> getValues() {
		return _values;
	}

	public void setValues(List<String[]> _values) {
		this._values = _values;
	}
}
