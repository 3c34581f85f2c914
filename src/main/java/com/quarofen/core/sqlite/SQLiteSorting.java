/*
 * Holds one ORDER BY term, a column name and direction, read by SQLiteQueryHelper; any order other
 * than ASC, null included, sorts descending.
 */
package com.quarofen.core.sqlite;

public class SQLiteSorting {

	public enum SQLiteSortingOrder {
		ASC, DESC
	}

	private String _propertyName;
	private SQLiteSortingOrder _order;

	public String getPropertyName() {
		return _propertyName;
	}

	public void setPropertyName(String propertyName) {
		_propertyName = propertyName;
	}

	public SQLiteSortingOrder getOrder() {
		return _order;
	}

	public void setOrder(SQLiteSortingOrder order) {
		_order = order;
	}
}
