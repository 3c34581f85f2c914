/*
 * Builds the raw SQL strings used by SQLiteDatabaseManager: a SELECT with optional WHERE, ORDER BY
 * and LIMIT, a two-statement truncate, and a DROP TABLE, each naming the table through
 * SQLiteUtils.getTableName. Clauses are concatenated as given.
 */
package com.quarofen.core.sqlite;

import com.quarofen.core.sqlite.schema.object.SQLiteObject;
import com.quarofen.core.sqlite.utils.SQLiteUtils;

import org.apache.commons.lang3.StringUtils;

public class SQLiteQueryHelper {

	public static String getListQuery(Class<? extends SQLiteObject> savableObjectClass, int offset, int limit, SQLiteSorting[] sorting, String[] whereClause) {

		String listQuery = "SELECT * FROM " + SQLiteUtils.getTableName(savableObjectClass);

        if (whereClause.length > 0) {
            // Clauses are ANDed, e.g. a = 1 and b = 2 give WHERE a = 1 AND b = 2.
            listQuery += " WHERE " + StringUtils.join(whereClause, " AND ");
        }

		if (sorting.length > 0) {
			listQuery += " ORDER BY ";
			for (SQLiteSorting sort : sorting) {
				listQuery += sort.getPropertyName() + " ";
				listQuery += sort.getOrder() == SQLiteSorting.SQLiteSortingOrder.ASC ? "ASC, " : "DESC, ";
			}
			// Removes the trailing comma and space left by the last term.
			listQuery = StringUtils.substring(listQuery, 0, -2);
		} else {
			listQuery += " ORDER BY objectId";
		}

        if (offset > 0 || limit > 0) {
            // E.g. offset 20, limit 10 gives LIMIT 10 OFFSET 20; limit 0 with a positive offset
            // gives LIMIT 0, which selects no rows.
            listQuery += " LIMIT " + limit + " OFFSET " + offset;
        }

		listQuery += ";";
		return listQuery;
	}

	public static String getTruncateTableQuery(Class<? extends SQLiteObject> savableObjectClass) {
		String tableName = SQLiteUtils.getTableName(savableObjectClass);

		// Delete all rows and reset the table's autoincrement sequence
		return "DELETE FROM " + tableName + "; DELETE from sqlite_sequence where name='" + tableName + "';";
	}

	public static String getDropTableQuery(Class<? extends SQLiteObject> savableObjectClass) {
		String tableName = SQLiteUtils.getTableName(savableObjectClass);
		return "DROP TABLE " + tableName + ";";
	}

}
