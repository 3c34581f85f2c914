/*
 * Static access layer that maps SQLiteObject subclasses to tables in one application-wide database
 * and runs reads, counts, saves, deletes, truncates and drops on it. Each public operation first
 * asks the shared helper to ensure the class's table exists and throws if it cannot. Reads build a
 * SELECT through SQLiteQueryHelper and turn each cursor row into an object through SQLiteUtils.
 * The helper is created in the static initializer, which calls AppUtils and ContextUtils on first
 * use of this class. Most methods hold one lock object, but list, purgeTable and dropTable do not
 * take it themselves.
 */
package com.quarofen.core.sqlite;

import android.database.Cursor;
import android.util.Log;

import com.quarofen.core.sqlite.schema.SQLiteDatabaseHelper;
import com.quarofen.core.sqlite.schema.object.SQLiteObject;
import com.quarofen.core.sqlite.utils.SQLiteUtils;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.utils.reflection.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SQLiteDatabaseManager {

	/**
	 * Shared helper for the single database; every operation below goes through it.
	 */
	private static SQLiteDatabaseHelper _applicationDatabaseHelper;
	/**
	 * Monitor for the synchronized blocks; Java monitors are reentrant, so purgeTableAndSaveObject
	 * can call purgeTableSafe and get while already holding it.
	 */
	private static Object _accessLock = new Object();

	static {
		if (_applicationDatabaseHelper == null) {
			// Database name is the package name followed by the application name, with dots turned
			// to underscores and then lowercased; e.g. package com.example.app and name Notes give
			// com_example_appnotes.
			String applicationName = StringUtils.replace(AppUtils.getApplicationPackageName() + AppUtils.getApplicationName(), ".", "_");
			applicationName = applicationName.toLowerCase();
			// The application version code is passed as the database version.
			_applicationDatabaseHelper = new SQLiteDatabaseHelper(ContextUtils.getInstance().getApplicationContext(), applicationName, AppUtils.getApplicationVersionCode());
		}
	}

	/**
	 * For each object, reads the named field by reflection and looks up the first stored row of
	 * the same class whose column equals that value; objects with no match are left out, so the
	 * result can be shorter than the input, and a non-String field makes the cast throw.
	 */
	public static List<? extends SQLiteObject> resolveList(
			List<? extends SQLiteObject> savableObjectList,
			String propertyName
	) throws Exception {

		List<SQLiteObject> resolveList = new ArrayList<SQLiteObject>();
		for (SQLiteObject savableObject: savableObjectList) {
			String propertyValue = (String) ReflectionUtils.getFieldValue(savableObject, propertyName);
			SQLiteObject resolved = resolve(savableObject, propertyName, propertyValue);
			if (resolved != null) {
				resolveList.add(resolved);
			}
		}

		return resolveList;

	}

	/**
	 * Builds a backtick-quoted column equality, e.g. name and O'Neil give `name` = 'O''Neil', and
	 * returns the first match through get, or null when nothing matches or the query fails.
	 */
	public static SQLiteObject resolve(SQLiteObject savableObject, String propertyName, String valueAt) throws Exception {
		// Escape single quotes so the value stays inside the SQL string literal
		String resolveQuery = "`" + propertyName + "` = '" + StringUtils.replace(valueAt, "'", "''") + "'";
		return get(savableObject.getClass(), resolveQuery);
	}

	public static <T extends SQLiteObject> List<T> list(Class<T> savableObjectClass) throws Exception {
		// An empty where array means no WHERE clause, and offset 0 with count 0 means getListQuery
		// adds no LIMIT.
		return list(savableObjectClass, 0, 0, new String[]{ });
	}

	public static <T extends SQLiteObject> List<T> listWithObjectIds(Class<T> savableObjectClass, Integer... objectIds) throws Exception {
		// Ids are joined unquoted, e.g. 3 and 7 give objectId IN (3,7).
		String whereClause = "objectId IN (" + StringUtils.join(objectIds, ",") + ")";
		return list(savableObjectClass, whereClause);
	}

	public static <T extends SQLiteObject> List<T> list(Class<T> savableObjectClass, String... whereClause) throws Exception {
		return list(savableObjectClass, 0, 0, whereClause);
	}

	public static <T extends SQLiteObject> List<T> list(Class<T> savableObjectClass, int offset, int count, String... whereClause) throws Exception {
		// No sorting terms, so rows come back ordered by objectId.
		return list(savableObjectClass, offset, count, new SQLiteSorting[]{}, whereClause);
	}

	/**
	 * Does not take the access lock. If building the query, running it or reading the cursor
	 * throws, the error is logged and null is returned rather than an empty list, so callers must
	 * handle null.
	 */
	public static <T extends SQLiteObject> List<T> list(Class<T> savableObjectClass, int offset, int count, SQLiteSorting[] sorting, String... whereClause) throws Exception {
		List<T> savableObjectList = null;
		boolean tableCreated = _applicationDatabaseHelper.ensureSavableObjectTable(savableObjectClass);
		if (!tableCreated) {
			throw new Exception("Unable to ensure table for " + savableObjectClass.getClass());
		}

		Cursor cursor = null;

		try {
			String listQuery = SQLiteQueryHelper.getListQuery(savableObjectClass, offset, count, sorting, whereClause);
			cursor = _applicationDatabaseHelper.getReadableDatabase().rawQuery(listQuery, null);

			savableObjectList = processSavableObjectListInCursor(savableObjectClass, cursor);
		} catch (Exception e) {
			Log.d("Error", "Error trying to get objects from database");
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return savableObjectList;
	}

    public static <T extends SQLiteObject> T getWithObjectId(Class<T> savableObjectClass, Integer objectId) throws Exception {
        // The id is concatenated directly; a null id gives objectId = null, which in SQL matches
        // no row, so the result is null.
        return get(savableObjectClass, "objectId = " + objectId);
    }

    public static <T extends SQLiteObject> T get(Class<T> savableObjectClass) throws Exception {
		// With no where clause this returns the row with the lowest objectId, or null for an empty
		// table.
		return get(savableObjectClass, new String[] {});
	}

	public static <T extends SQLiteObject> T get(Class<T> savableObjectClass, String... whereClause) throws Exception {
		synchronized (_accessLock) {
			boolean tableCreated = _applicationDatabaseHelper.ensureSavableObjectTable(savableObjectClass);
			if (!tableCreated) {
				throw new Exception("Unable to ensure table for " + savableObjectClass.getClass());
			}

			Cursor cursor = null;
			try {
				// Limit 1 reads at most one row, and the default objectId order means the lowest
				// id wins when several rows match.
				String listQuery = SQLiteQueryHelper.getListQuery(savableObjectClass, 0, 1, new SQLiteSorting[]{}, whereClause);
				cursor = _applicationDatabaseHelper.getReadableDatabase().rawQuery(listQuery, null);

				List<T> savableObjectList = processSavableObjectListInCursor(savableObjectClass, cursor);
				return savableObjectList.size() > 0 ? savableObjectList.get(0) : null;
			} catch (Exception e) {
				Log.d("Error", "Error trying to get object from database");
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			// Reached only after a logged exception, so null here means a failed query, not just a
			// missing row.
			return null;
		}
	}

	public static int getCount(Class<? extends SQLiteObject> savableObjectClass) throws Exception {
		synchronized (_accessLock) {
			boolean tableCreated = _applicationDatabaseHelper.ensureSavableObjectTable(savableObjectClass);
			if (!tableCreated) {
				throw new Exception("Unable to ensure table for " + savableObjectClass.getClass());
			}
			return SQLiteUtils.getCount(savableObjectClass, _applicationDatabaseHelper.getReadableDatabase());
		}
	}

	/**
	 * Returns false only for null input; otherwise it returns true once the delete call returns,
	 * whether or not a row matched, since the deleted-row count is not checked.
	 */
	public static boolean deleteObject(SQLiteObject savableObject) throws Exception {
		synchronized (_accessLock) {
			boolean deleted = false;

			if (savableObject != null) {
				boolean tableCreated = _applicationDatabaseHelper.ensureSavableObjectTable(savableObject.getClass());
				if (!tableCreated) {
					throw new Exception("Unable to ensure table for " + savableObject.getClass());
				}

				String tableName = SQLiteUtils.getTableName(savableObject.getClass());
				String objectIdWhereClause = SQLiteUtils.getObjectIdWhereClause(savableObject);
				_applicationDatabaseHelper.getWritableDatabase().delete(tableName, objectIdWhereClause, null);
				deleted = true;
			}

			return deleted;
		}
	}

	/**
	 * Empties the object's table and then stores the object, leaving it as the only row written by
	 * this call. If the helper still reports the object as existing, the copy found by its unique
	 * identifier is what gets updated, not the passed object. Null input returns null.
	 */
	public static <T extends SQLiteObject> T purgeTableAndSaveObject(T sqliteObject) throws Exception {
        synchronized (_accessLock) {
            SQLiteObject savedObject = null;

            if(sqliteObject != null) {
                boolean purged = purgeTableSafe(sqliteObject.getClass());

                if (!purged) {
                    throw new Exception("Unable to ensure and purge table for " + sqliteObject.getClass().getName());
                }

                if (_applicationDatabaseHelper.exists(sqliteObject)) {
                    // get re-enters the lock already held here.
                    T existingObject = get((Class<T>) sqliteObject.getClass(), SQLiteUtils.getUniqueIdentifierValueWhereClause(sqliteObject));
                    savedObject = _applicationDatabaseHelper.updateSQLiteObject(existingObject);
                } else {
                    savedObject = _applicationDatabaseHelper.saveSQLiteObject(sqliteObject);
                }
            }

            return (T) savedObject;
        }
	}

	/**
	 * Updates when the helper reports the object as stored and inserts otherwise, returning the
	 * helper's result cast to T; null input returns null without touching the database.
	 */
	public static <T extends SQLiteObject> T saveObject(T sqliteObject) throws Exception {
        synchronized (_accessLock) {
            SQLiteObject savedObject = null;

            if(sqliteObject != null) {
                boolean tableCreated = _applicationDatabaseHelper.ensureSavableObjectTable(sqliteObject.getClass());
                if (!tableCreated) {
                    throw new Exception("Unable to ensure table for " + sqliteObject.getClass());
                }

                if (_applicationDatabaseHelper.exists(sqliteObject)) {
                    savedObject = _applicationDatabaseHelper.updateSQLiteObject(sqliteObject);
                } else {
                    savedObject = _applicationDatabaseHelper.saveSQLiteObject(sqliteObject);
                }
            }

            return (T) savedObject;
        }
	}

	/**
	 * Runs purgeTable under the lock and turns any exception into false after printing its stack
	 * trace.
	 */
	public static boolean purgeTableSafe(Class<? extends SQLiteObject> savableObjectClass) {
		synchronized (_accessLock) {
			boolean purged = false;

			try {
				purged = purgeTable(savableObjectClass);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return purged;
		}
	}

	/**
	 * Not synchronized itself; the table is ensured first so the DELETE statements have a table to
	 * run against.
	 */
	public static boolean purgeTable(Class<? extends SQLiteObject> savableObjectClass) throws Exception {
		boolean purged = false;

		boolean created = _applicationDatabaseHelper.ensureSavableObjectTable(savableObjectClass);
		if (!created) {
			throw new Exception("Unable to ensure table for " + savableObjectClass);
		}

		String purgeTableQuery = SQLiteQueryHelper.getTruncateTableQuery(savableObjectClass);
		// execSQL runs one statement, so each statement of the query is run on its own
		for (String statement : StringUtils.split(purgeTableQuery, ";")) {
			_applicationDatabaseHelper.getWritableDatabase().execSQL(statement);
		}
		// Only reached when every statement ran without throwing.
		purged = true;

		return purged;
	}

	/**
	 * Not synchronized itself; the table is ensured first so DROP TABLE has a table to drop, then
	 * the helper's forgetTable is called for the class.
	 */
	public static boolean dropTable(Class<? extends SQLiteObject> savableObjectClass) throws Exception {
		boolean dropped = false;

		boolean created = _applicationDatabaseHelper.ensureSavableObjectTable(savableObjectClass);
		if (!created) {
			throw new Exception("Unable to ensure table for " + savableObjectClass);
		}

		String dropTableQuery = SQLiteQueryHelper.getDropTableQuery(savableObjectClass);
		_applicationDatabaseHelper.getWritableDatabase().execSQL(dropTableQuery);
		_applicationDatabaseHelper.forgetTable(savableObjectClass);
		dropped = true;

		return dropped;
	}

	/**
	 * Walks the cursor from before its first row with moveToNext, converting each row; an empty
	 * cursor gives an empty list. The cursor is left open for the caller to close.
	 */
	private static <T extends SQLiteObject> List<T> processSavableObjectListInCursor(Class<T> savableObjectClass, Cursor cursor) throws Exception {

		List<T> savableObjectList = new ArrayList<T>();
		while (cursor.moveToNext()){
			T savableObject = SQLiteUtils.processCurrentSavableObjectInCursor(savableObjectClass, cursor);
			savableObjectList.add(savableObject);
		}
		return savableObjectList;
	}

}
