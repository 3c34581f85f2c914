package com.quarofen.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list of items. getItems returns the held list itself.
 */
public class ObjectList<T> {
	private List<T> _items = new ArrayList<T>();
	
	public List<T> getItems() {
		return _items;
	}
	public void setItems(List<T> items) {
		this._items = items;
	}

}
