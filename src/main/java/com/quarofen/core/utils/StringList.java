/*
 * Pairs a list of strings with a separate total that is set on its own, not derived from the list
 * size.
 */
package com.quarofen.core.utils;

import java.util.ArrayList;
import java.util.List;

public class StringList {
	private int _total = 0;
	private List<String> _items = new ArrayList<String>();
	
	public int getTotal() {
		return _total;
	}
	public void setTotal(int total) {
		this._total = total;
	}
	public List<String> getItems() {
		return _items;
	}
	public void setItems(List<String> items) {
		this._items = items;
	}

}
