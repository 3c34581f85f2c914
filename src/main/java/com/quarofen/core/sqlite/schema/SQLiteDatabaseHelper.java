/*
 * Creates SQLite tables from the declared fields of SQLiteObject classes using reflection, and
 * inserts and updates rows built by SQLiteUtils. ensureSavableObjectTable asks doesTableExist,
 * which checks a per-instance cache of table names and then sqlite_master, and calls createTable
 * only when the table is missing. createTable maps each field's Java type to a column type and
 * first ensures the tables of any referenced object classes. A static reentrant lock shared by
 * every instance serializes checking and creation. Saving and updating never create tables, and
 * forgetTable must be called after a table is dropped so later checks query again.
 */
package com.quarofen.core.sqlite.schema;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quarofen.core.sqlite.SQLiteQueryHelper;
import com.quarofen.core.sqlite.schema.object.SQLiteObject;
import com.quarofen.core.sqlite.schema.object.SQLiteSecureObject;
import com.quarofen.core.sqlite.utils.SQLiteUtils;
import com.quarofen.core.utils.ObjectList;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class SQLiteDatabaseHelper extends SQLiteOpenHelper
{
    private int version;
    private String name;
    /**
     * Names of tables confirmed to exist. Only names found in sqlite_master are added, and only
     * forgetTable removes them.
     */
    private List<String> _tableExistCache = new ArrayList<String>();
    /**
     * Static, so every helper instance in the process shares it. It is reentrant because
     * createTable takes it again while ensureSavableObjectTable holds it, and may recurse into
     * ensureSavableObjectTable.
     */
    private static Lock writeLock = new ReentrantLock();


    public int getVersion()
    {
        return version;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Passing a null cursor factory selects the default. The database itself opens lazily on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public SQLiteDatabaseHelper(Context context, String name, int version)
    {
        super(context, name, null, version);
        this.name = name;
        this.version = version;
    }

    public boolean exists(SQLiteObject sqliteObject)
    {
        return SQLiteUtils.objectWithUniqueIdentifierValueExists(sqliteObject, getReadableDatabase());
    }

    /**
     * Creates nothing here, since tables are made on demand, one per object class, by
     * ensureSavableObjectTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {

    }

    /**
     * Only logs the version change and makes no schema change itself.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(getClass().getSimpleName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
    }

    /**
     * Rewrites the row matched by the object's unique-identifier where clause, using the same
     * content values as an insert. The clause carries its values inline, so no selection arguments
     * are passed. The count of changed rows is ignored, and the object is returned even when no
     * row matched.
     */
    public <T extends SQLiteObject> T updateSQLiteObject(T sqliteObject) throws Exception
    {
        ContentValues contentValues = SQLiteUtils.getInsertContentValues(sqliteObject);
        String updateWhereClause = SQLiteUtils.getUniqueIdentifierValueWhereClause(sqliteObject);
        getWritableDatabase().update(SQLiteUtils.getTableName(sqliteObject.getClass()), contentValues, updateWhereClause, null);
        return sqliteObject;
    }

    /**
     * insert returns the new row id, or -1 on failure. On success the id is cast to int and
     * stored, so row id 42 makes getObjectId() return 42. On failure null is returned instead of
     * the object.
     */
    public <T extends SQLiteObject> T saveSQLiteObject(T sqliteObject) throws Exception
    {
        ContentValues contentValues = SQLiteUtils.getInsertContentValues(sqliteObject);
        int objectId = (int) getWritableDatabase().insert(SQLiteUtils.getTableName(sqliteObject.getClass()), null, contentValues);
        if (objectId == -1)
        {
            sqliteObject = null;
        }
        else
        {
            sqliteObject.setObjectId(objectId);
        }

        return sqliteObject;
    }

    /**
     * Returns true when the table already existed or was just created, and false when creation
     * failed. Holding the shared lock across check and create makes concurrent callers in this
     * process wait rather than both issue CREATE TABLE.
     */
    public boolean ensureSavableObjectTable(Class<? extends SQLiteObject> savableObjectClass)
    {
        writeLock.lock();
        boolean tableCreated = doesTableExist(savableObjectClass);
        if (!tableCreated)
        {
            tableCreated = createTable(savableObjectClass);
        }
        writeLock.unlock();
        return tableCreated;
    }

    /**
     * Drops the table from the cache of tables found to exist, once it has been dropped.
     */
    public void forgetTable(Class<? extends SQLiteObject> savableObjectClass)
    {
        // Matches by table name; a name not in the cache is ignored.
        _tableExistCache.remove(SQLiteUtils.getTableName(savableObjectClass));
    }

    /**
     * Builds CREATE TABLE with an autoincrement objectId key, then one column per declared field
     * of the class. Fields of the immediate superclass are added too, unless that superclass is
     * SQLiteObject. Returns false and prints the stack trace when building or executing fails.
     */
    private boolean createTable(Class<? extends SQLiteObject> savableObjectClass)
    {
        boolean isTableCreated = false;


        try
        {
            writeLock.lock();
            String createTableQuery = "CREATE TABLE " + SQLiteUtils.getTableName(savableObjectClass) + " (";
            // Written by hand because SQLiteObject's own fields are never read below; the name
            // matches getUniqueIdentifierProperty's default.
            createTableQuery += "objectId INTEGER PRIMARY KEY AUTOINCREMENT, ";

            // getDeclaredFields includes static fields, and each one becomes a column. The HashSet
            // makes column order follow iteration order, not declaration order.
            Set<Field> savableObjectFields = new HashSet<Field>(Arrays.asList(savableObjectClass.getDeclaredFields()));

            // For C extends B extends SQLiteObject, B's fields are added to C's table, but nothing
            // higher up is.
            if (!savableObjectClass.getSuperclass().equals(SQLiteObject.class))
            {
                List<Field> savableObjectSuperFields = Arrays.asList(savableObjectClass.getSuperclass().getDeclaredFields());
                savableObjectFields.addAll(savableObjectSuperFields);
            }


            for (Field field : savableObjectFields)
            {

                // The stripped name is both the column name and the name looked up in
                // preventEncryptionFor.
                String fieldName = SQLiteUtils.stripPrefix(field.getName());

                createTableQuery += fieldName;
                // Stays true unless the class implements SQLiteSecureObject, so ordinary objects
                // always get typed columns.
                boolean shouldPreventEncryption = true;

                if (SQLiteSecureObject.class.isAssignableFrom(savableObjectClass))
                {

                    try
                    {
                        // A new instance is made through the no-arg constructor for every field.
                        // If that fails, the field keeps its typed column.
                        SQLiteSecureObject testInstance = (SQLiteSecureObject) savableObjectClass.newInstance();
                        List<String> preventEncryptionFor = testInstance.preventEncryptionFor();
                        // Only fields named in the list get typed columns, and every other field
                        // becomes TEXT. With the list [id] and int fields id and note, id is
                        // INTEGER and note is TEXT.
                        shouldPreventEncryption = preventEncryptionFor.contains(fieldName);
                    }
                    catch (Exception e)
                    {
                        Log.d(SQLiteQueryHelper.class.getName(), "Unable to instantiate " + savableObjectClass);
                    }
                }

                if (shouldPreventEncryption)
                {
                    // Checked in order. A type matching no branch, such as float or short, gets a
                    // column with no declared type.
                    if (field.getType().equals(String.class) || List.class.isAssignableFrom(field.getType()) || field.getType().equals(List.class) || field.getType().equals(ObjectList.class))
                    {
                        createTableQuery += " TEXT";
                    }
                    else if (field.getType().equals(byte[].class) || field.getType().equals(Byte[].class) || BigInteger.class.isAssignableFrom(field.getType()))
                    {
                        createTableQuery += " BLOB";
                    }
                    else if (field.getType().equals(Boolean.class) || field.getType().equals(boolean.class))
                    {
                        createTableQuery += " BOOLEAN";
                    }
                    else if (field.getType().equals(Integer.class) || field.getType().equals(int.class))
                    {
                        createTableQuery += " INTEGER";
                    }
                    else if (field.getType().equals(Long.class) || field.getType().equals(long.class) || field.getType().equals(Double.class) || field.getType().equals(double.class))
                    {
                        createTableQuery += " NUMERIC";
                    }
                    else if (field.getType().equals(Date.class) || field.getType().equals(Calendar.class))
                    {
                        createTableQuery += " DATETIME";
                    }
                    else if (SQLiteObject.class.isAssignableFrom(field.getType()))
                    {
                        createTableQuery += " INTEGER";
                        // A field holding another SQLiteObject stores that object's id as INTEGER,
                        // and the referenced table is created first, unless it is this table. The
                        // nested lock works because the lock is reentrant.
                        if (!field.getType().equals(savableObjectClass))
                        {
                            ensureSavableObjectTable((Class<? extends SQLiteObject>) field.getType());
                        }
                    }
                }
                else
                {
                    // encrypted values are always stored as text
                    createTableQuery += " TEXT";
                }

                createTableQuery += ", ";
            }

            // Drops the trailing ", " left after the last column. With no fields, it is the one
            // after the objectId definition.
            createTableQuery = StringUtils.substring(createTableQuery, 0, createTableQuery.length() - 2);
            createTableQuery += ");";

            // Fails if the table already exists, and the catch below turns that into a false
            // result.
            getWritableDatabase().execSQL(createTableQuery);
            isTableCreated = true;

        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            writeLock.unlock();
        }

        return isTableCreated;
    }

    /**
     * Tables already in the cache return true without a query. Otherwise sqlite_master is asked,
     * and the result is false when no row matches or the query throws.
     */
    private boolean doesTableExist(Class<? extends SQLiteObject> savableObjectClass)
    {
        boolean tableExists = true;
        try
        {
            String tableName = SQLiteUtils.getTableName(savableObjectClass);
            if (!_tableExistCache.contains(tableName))
            {
                SQLiteDatabase database = getReadableDatabase();
                Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
                if (cursor == null)
                {
                    tableExists = false;
                }
                else if (cursor.getCount() <= 0)
                {
                    tableExists = false;
                }
                else
                {
                    // Only positive results are cached, so a missing table is looked up again on
                    // every call.
                    _tableExistCache.add(tableName);
                }
            }
        }
        catch (Exception exception)
        {
            Log.d(getClass().toString(), exception.getLocalizedMessage());
            tableExists = false;
        }

        return tableExists;
    }
}
