package com.quarofen.core.sqlite.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quarofen.core.sqlite.SQLiteDatabaseManager;
import com.quarofen.core.sqlite.SQLiteQueryHelper;
import com.quarofen.core.sqlite.schema.object.SQLiteObject;
import com.quarofen.core.sqlite.schema.object.SQLiteSecureObject;
import com.quarofen.core.touch.security.AESCryptoSecure;
import com.quarofen.core.utils.DateUtils;
import com.quarofen.core.utils.ObjectList;
import com.quarofen.core.utils.reflection.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The <code>SQLiteUtils</code> class is an abstraction layer between the
 * implementation of the SQLite magic and other classes. This class aggregates
 * all of the utils needed in to make SQLite work in one.
 */
public class SQLiteUtils {
    
    /**
     * Maps each byte to one char and back, so encrypted BigInteger and byte[] values keep every
     * byte.
     */
    private static final Charset BYTES_CHARSET = Charset.forName("ISO-8859-1");
    
    public static String getUniqueIdentifierValueWhereClause(SQLiteObject savableObject) {
        // Null is returned when the type has no unique identifier property or the value is null.
        // Callers must handle that.
        String whereClause = null;
        
        String uniqueIdentifierProperty = savableObject.getUniqueIdentifierProperty();
        if(!StringUtils.isBlank(uniqueIdentifierProperty)) {
            Object uniqueIdentifierPropertyValue = getUniqueIdentifierValueForObject(savableObject);
            if(uniqueIdentifierPropertyValue != null) {
                // Only Integer values and int-parsable strings go in unquoted. A Long 5 becomes
                // '5', and a single quote is doubled, so it's becomes 'it''s'.
                if(uniqueIdentifierPropertyValue instanceof Integer || isStringInt(uniqueIdentifierPropertyValue)) {
                    whereClause = "`" + uniqueIdentifierProperty + "` = " + uniqueIdentifierPropertyValue;
                } else {
                    whereClause = "`" + uniqueIdentifierProperty + "` = '" + StringUtils.replace(String.valueOf(uniqueIdentifierPropertyValue), "'", "''") + "'";
                }
            }
        }
        
        return whereClause;
    }
    
    public static Object getUniqueIdentifierValueForObject(SQLiteObject savableObject) {
        String uniqueIdentifierProperty = savableObject.getUniqueIdentifierProperty();
        
        return ReflectionUtils.getFieldValue(savableObject, uniqueIdentifierProperty);
    }
    
    public static boolean hasUniqueIdentifierValue(SQLiteObject savableObject) {
        
        // Get the unique identifier value of the object.
        Object uniqueIdentifierValue = getUniqueIdentifierValueForObject(savableObject);
        
        // Only null counts as missing, so 0 or an empty string is treated as an existing
        // identifier.
        return uniqueIdentifierValue != null;
    }
    
    public static boolean objectWithUniqueIdentifierValueExists(SQLiteObject savableObject, SQLiteDatabase databaseContext) {
        
        boolean objectWithUniqueIdentifierExists = false;
        
        String uniqueIdentifierProperty = savableObject.getUniqueIdentifierProperty();
        // Without a property or a value this returns false without querying the database.
        if(!StringUtils.isBlank(uniqueIdentifierProperty)) {
            // The unique identifier property exists.
            
            Object uniqueIdentifierPropertyValue = getUniqueIdentifierValueForObject(savableObject);
            
            if(uniqueIdentifierPropertyValue != null) {
                // The value assigned to the uniqueIdentifierProperty exists.
                
                // Create the where clause for the object.
                String objectWhereClause = null;
                // This builds the same clause as getUniqueIdentifierValueWhereClause, and the two
                // must stay in step.
                if(uniqueIdentifierPropertyValue instanceof Integer
                        || isStringInt(uniqueIdentifierPropertyValue)) {
                    objectWhereClause = "`" + uniqueIdentifierProperty + "` = " + uniqueIdentifierPropertyValue;
                } else {
                    objectWhereClause = "`" + uniqueIdentifierProperty + "` = '" + StringUtils.replace(String.valueOf(uniqueIdentifierPropertyValue), "'", "''") + "'";
                }
                
                // Check whether or not an object exists with the specified where clause.
                objectWithUniqueIdentifierExists = doesObjectExist(savableObject.getClass(), databaseContext, objectWhereClause);
                
            }
            
        }
        
        return objectWithUniqueIdentifierExists;
        
    }
    
    /**
     * Cursor.getType is not available on the oldest Android API levels, so this annotation
     * silences the lint check for the switch below.
     */
    @SuppressLint("NewApi")
    public static <T extends SQLiteObject> T processCurrentSavableObjectInCursor(Class<T> type, Cursor cursor) throws Exception {
        
        // Needs a public no-argument constructor on the type, or this throws before any column is
        // read.
        T savableObject = type.newInstance();
        
        // Set the object id for the object.
        int objectId = cursor.getInt(cursor.getColumnIndex("objectId"));
        // The objectId column is read by its fixed name, the same name getObjectIdWhereClause
        // queries on.
        savableObject.setObjectId(objectId);
        
        Set<Field> fields = new HashSet<Field>(Arrays.asList(type.getDeclaredFields()));
        
        // Include the superclass fields unless the superclass is SQLiteObject itself.
        Class<?> superclass = type.getSuperclass();
        // Only the type's own fields and its direct superclass's fields are loaded. Fields of
        // deeper ancestors and of SQLiteObject itself are never read here, and objectId is set
        // separately above.
        if(!superclass.equals(SQLiteObject.class)) {
            List<Field> savableObjectSuperFields = Arrays.asList(type.getSuperclass().getDeclaredFields());
            fields.addAll(savableObjectSuperFields);
        }
        
        // Set all other properties for the object.
        for(Field field : fields) {
            field.setAccessible(true);
            
            // Columns are named after the field with one leading underscore removed. The setter
            // lookup and the preventEncryptionFor check both use this stripped name.
            String fieldName = stripPrefix(field.getName());
            
            // Get the index of the current column specified by the fieldName.
            int columnIndex = cursor.getColumnIndex(fieldName);
            
            // Get the setter method for the field.
            Method setValueMethod = ReflectionUtils.resolveSetterForField(type, fieldName, field.getType());
            
            Object valueObject = null;
            
            if(SQLiteObject.class.isAssignableFrom(field.getType())) {
                /*
                 * The field's value is persisted using a one to one relationship,
                 * recursively process its value.
                 */
                
                Object columnObject = null;
                // A NULL column falls to the default branch, so columnObject stays null and the
                // field is skipped.
                switch(cursor.getType(columnIndex)) {
                    case Cursor.FIELD_TYPE_BLOB:
                        columnObject = cursor.getBlob(columnIndex);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        columnObject = cursor.getFloat(columnIndex);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        columnObject = cursor.getInt(columnIndex);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        columnObject = cursor.getString(columnIndex);
                        break;
                    default:
                        break;
                }
                
                // Skipping here means the setter is never called, so the field keeps whatever the
                // constructor gave it.
                if(columnObject == null) {
                    continue;
                }
                
                try {
                    SQLiteObject subSavableObject = (SQLiteObject)field.getType().newInstance();
                    String subSavableObjectUniqueIdentifierProperty = subSavableObject.getUniqueIdentifierProperty();
                    
                    // Build the where clause used to load the object.
                    String objectWhereClause = null;
                    
                    // INTEGER columns and strings that parse as an int go in unquoted. FLOAT, BLOB
                    // and other strings are quoted with single quotes doubled, so 3.0 becomes
                    // '3.0'.
                    if(columnObject instanceof Integer || isStringInt(columnObject)) {
                        objectWhereClause = "`" + subSavableObjectUniqueIdentifierProperty + "` = " + columnObject;
                    } else {
                        objectWhereClause = "`" + subSavableObjectUniqueIdentifierProperty + "` = '" + StringUtils.replace(String.valueOf(columnObject), "'", "''") + "'";
                    }
                    
                    // Attempt to load an object using those requirements.
                    SQLiteObject oneToOneObject = SQLiteDatabaseManager.get(field.getType().asSubclass(SQLiteObject.class), objectWhereClause);
                    
                    // Set the valueObject to the one to one savable object.
                    valueObject = oneToOneObject;
                } catch(Exception e) {
                }
                
            } else if(List.class.isAssignableFrom(field.getType()) || field.getType().equals(List.class) || field.getType().equals(ObjectList.class)){
                /*
                 * The field's value is persisted using a one to many relationship,
                 * recursively process its values.
                 */
                
                // The field's value is a list type, which means that the object
                // contains a one to many relationship that should be loaded.
                
                Class<?> genericClass = ReflectionUtils.getGenericClass(field);
                if(SQLiteObject.class.isAssignableFrom(genericClass)) {
                    
                    // The column holds the related identifiers joined by commas, as written by
                    // getInsertContentValues.
                    String oneToManyListColumnValue = cursor.getString(columnIndex);
                    
                    List<Object> oneToManyObjectLoadingIds = new ArrayList<Object>();
                    
                    for(String oneToManyObjectId : oneToManyListColumnValue.split(",")) {
                        // Blank pieces are dropped, so "3,,7" yields ["3", "7"], and an empty
                        // column yields an empty list.
                        if(StringUtils.isNotBlank(oneToManyObjectId)) {
                            oneToManyObjectLoadingIds.add(oneToManyObjectId);
                        }
                    }
                    
                    try {
                        
                        List<SQLiteObject> oneToManySavableList = new ArrayList<SQLiteObject>();
                        
                        // Loop through every one to many object id that can be used to load an object.
                        for(Object oneToManyObjectInterpretableId : oneToManyObjectLoadingIds) {
                            
                            if(oneToManyObjectInterpretableId != null) {
                                
                                try {
                                    // get the unique identifier property for the object.
                                    String subSavableObjectUniqueIdentifierProperty = ((SQLiteObject)genericClass.newInstance()).getUniqueIdentifierProperty();
                                    
                                    // Build the where clause used to load the object.
                                    String objectWhereClause = null;
                                    
                                    // The ids come from split(), so they are always Strings here.
                                    // They go unquoted only when isStringInt accepts them.
                                    if(oneToManyObjectInterpretableId instanceof Integer || isStringInt(oneToManyObjectInterpretableId)) {
                                        objectWhereClause = "`" + subSavableObjectUniqueIdentifierProperty + "` = " + oneToManyObjectInterpretableId;
                                    } else {
                                        objectWhereClause = "`" + subSavableObjectUniqueIdentifierProperty + "` = '" + StringUtils.replace(String.valueOf(oneToManyObjectInterpretableId), "'", "''") + "'";
                                    }
                                    SQLiteObject oneToOneObject = SQLiteDatabaseManager.get(genericClass.asSubclass(SQLiteObject.class), objectWhereClause);
                                    oneToManySavableList.add(oneToOneObject);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                                
                            }
                            
                        }
                        
                        // ObjectList fields get a wrapper around the loaded items. Any other list
                        // field receives a plain ArrayList, which must be assignable to the
                        // declared field type.
                        if(field.getType().equals(ObjectList.class)) {
                            ObjectList<SQLiteObject> object = new ObjectList<SQLiteObject>();
                            object.setItems(oneToManySavableList);
                            
                            valueObject = object;
                        } else {
                            valueObject = oneToManySavableList;
                        }
                        
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                
                
            } else {
                /*
                 * The field's value is not persisted using a one to many or
                 * one to one relationship, load the value based on it's type.
                 */
                if(SQLiteSecureObject.class.isAssignableFrom(savableObject.getClass())) {
                    // Names in preventEncryptionFor are compared with the stripped field name, so
                    // they must be listed without the leading underscore.
                    List<String> ignoredFields = ((SQLiteSecureObject)savableObject).preventEncryptionFor();
                    
                    if(ignoredFields.contains(fieldName)) {
                        valueObject = convertToValue(field, cursor, columnIndex);
                    } else {
                        // Every field not excluded is expected to be stored as encrypted text,
                        // whatever its declared type.
                        String preDecryptionValue = cursor.getString(columnIndex);
                        // The key and the class name passed here must match those given to encrypt
                        // in getInsertContentValues, or the stored text cannot be read back.
                        String decryptionValue = AESCryptoSecure
                        .getInstance()
                        .decrypt(((SQLiteSecureObject)savableObject).getEncryptionKeyForObject(), preDecryptionValue, savableObject.getClass().getName());
                        
                        valueObject = convertDecryptionValue(field, decryptionValue);
                    }
                } else {
                    valueObject = convertToValue(field, cursor, columnIndex);
                }
            }
            // A null value never overwrites the field. NULL columns, unsupported types and failed
            // relationship loads all leave the field at its constructed value.
            if(setValueMethod != null && valueObject != null) {
                setValueMethod.invoke(savableObject, valueObject);
            }
        }
        
        return savableObject;
        
    }
    
    public static int getCount(Class<? extends SQLiteObject> type, SQLiteDatabase databaseContext) {
        // An empty where list produces a count over the whole table.
        return getCount(type, databaseContext, new String[0]);
    }
    
    public static int getCount(Class<? extends SQLiteObject> type, SQLiteDatabase databaseContext, String... whereClauses) {
        return getCount(type, databaseContext, Arrays.asList(whereClauses));
    }
    
    public static int getCount(Class<? extends SQLiteObject> type, SQLiteDatabase databaseContext, List<String> whereClauses) {
        String fetchCountQuery = getCountQuery(type, whereClauses);
        
        // Where clauses are inlined into the SQL, so no bind arguments are passed.
        Cursor countingCursor = databaseContext.rawQuery(fetchCountQuery, null);
        // COUNT(*) always returns exactly one row, so moveToFirst is expected to succeed even for
        // an empty table.
        countingCursor.moveToFirst();
        int SQLiteObjectCount = countingCursor.getInt(0);
        countingCursor.close();
        
        return SQLiteObjectCount;
    }
    
    private static boolean doesObjectExist(Class<? extends SQLiteObject> type, SQLiteDatabase databaseContext, String... whereClauses) {
        return doesObjectExist(type, databaseContext, Arrays.asList(whereClauses));
    }
    
    /**
     * Returns a boolean indicating whether or not an object of the specified
     * type exists using the provided whereClauses.
     *
     * @param type the type of object to check for.
     * @param databaseContext the database to query.
     * @param whereClauses a list containing all the whereClauses that can be
     * used to load the object.
     * @return a boolean indicating whether or not the object exists.
     */
    private static boolean doesObjectExist(Class<? extends SQLiteObject> type, SQLiteDatabase databaseContext, List<String> whereClauses) {
        
        int SQLiteObjectCount = getCount(type, databaseContext, whereClauses);
        
        // Any count above zero counts as existing, so duplicates identifiers still report true.
        return SQLiteObjectCount > 0;
        
    }
    
    private static String getCountQuery(Class<? extends SQLiteObject> type, List<String> whereClauses) {
        String fetchQuery = "SELECT COUNT(*) FROM " + getTableName(type);
        
        if(whereClauses != null && whereClauses.size() > 0) {
            String constructedWhereClause = "";
            for(String whereClause : whereClauses) {
                // Each clause is prefixed with " AND ", and the first prefix is cut off below.
                constructedWhereClause += " AND " + whereClause;
            }
            
            // Five characters is the length of " AND ". For example, ["a = 1", "b = 2"] gives "
            // AND a = 1 AND b = 2", which becomes "WHERE a = 1 AND b = 2".
            fetchQuery += " WHERE " + StringUtils.substring(constructedWhereClause, 5);
        }
        
        fetchQuery += ";";
        
        return fetchQuery;
    }
    
    
    /**
     * Returns an object that contains the specified value of the field and
     * for the specified column index.
     *
     * @param field the field's whose value is being converted.
     * @param cursor the SQLite cursor that contains the value.
     * @param columnIndex the index of the column that contains the value.
     * @return the converted value found at the specified row and index in the
     * values list.
     */
    private static Object convertToValue(Field field, Cursor cursor, int columnIndex) {
        Object result = null;
        
        if(field.getType().equals(String.class)) {
            // The field's type is a String, no extra processing needed.
            result = cursor.getString(columnIndex);
        } else if(field.getType().equals(BigInteger.class)) {
            // The field's type is a BigInteger, convert the blob to BigInteger.
            byte[] bytes = cursor.getBlob(columnIndex);
            // This reads the two's-complement bytes written by toByteArray in
            // getInsertContentValues. For example, -1 is stored as the single byte 0xFF. NULL
            // stays null.
            result = bytes != null ? new BigInteger(bytes) : null;
        } else if(field.getType().equals(byte[].class) || field.getType().equals(Byte[].class)) {
            // The field's type is a byte[], simply grab the value.
            result = cursor.getBlob(columnIndex);
        }
        else if(field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)) {
            // The field's type is a boolean, stored as 1 for true.
            result = cursor.getInt(columnIndex) == 1;
        } else if(field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
            // The field's type is an int.
            result = cursor.getInt(columnIndex);
        } else if(field.getType().equals(Long.class) || field.getType().equals(long.class)) {
            // The field's type is a long.
            result = cursor.getLong(columnIndex);
        } else if(field.getType().equals(Double.class) || field.getType().equals(double.class)) {
            // The field's type is a double.
            result = cursor.getDouble(columnIndex);
        } else if(field.getType().equals(Date.class)) {
            // The field's type is a Date, convert the String to Date.
            String dateString = cursor.getString(columnIndex);
            result = DateUtils.dateByUsingIso8601Format(dateString);
        } else if(field.getType().equals(Calendar.class)) {
            // The field's type is a Calendar, convert the String to Calendar.
            String dateString = cursor.getString(columnIndex);
            result = DateUtils.calendarByUsingIso8601Format(dateString);
        }
        
        // Types not matched above return null, so the field is not set.
        return result;
    }
    
    private static Object convertDecryptionValue(Field field, String value) {
        // The decrypted text is converted back to the field's type. Each branch must mirror
        // convertToPreEncryptionValue, and the two methods must change together.
        Object result = value;
        
        if(value == null || field.getType().equals(String.class)) {
            // A missing value (stored null) or a String needs no conversion.
        } else if(field.getType().equals(BigInteger.class)) {
            // The field's type is a BigInteger, convert the String to BigInteger.
            result = new BigInteger(value.getBytes(BYTES_CHARSET));
        } else if(field.getType().equals(byte[].class) || field.getType().equals(Byte[].class)) {
            // The field's type is a byte[], use the String's bytes.
            result = value.getBytes(BYTES_CHARSET);
        }
        else if(field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)) {
            // The field's type is a boolean, convert the String to boolean.
            result = StringUtils.equals(value, "true");
        } else if(field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
            // The field's type is an int, convert the String to int.
            result = Integer.parseInt(value);
        } else if(field.getType().equals(Long.class) || field.getType().equals(long.class)) {
            // The field's type is a long, convert the String to long.
            result = Long.parseLong(value);
        } else if(field.getType().equals(Double.class) || field.getType().equals(double.class)) {
            // The field's type is a double, convert the String to double.
            result = Double.parseDouble(value);
        } else if(field.getType().equals(Date.class)) {
            // The field's type is a Date, convert the String to Date.
            result = DateUtils.dateByUsingIso8601Format(value);
        } else if(field.getType().equals(Calendar.class)) {
            // The field's type is a Calendar, convert the String to Calendar.
            result = DateUtils.calendarByUsingIso8601Format(value);
        } else {
            // Unsupported types decrypt to null, which leaves the field unset.
            result = null;
        }
        
        return result;
    }
    
    private static String convertToPreEncryptionValue(Field field, Object valueObject) {
        String result = null;
        
        // A null value yields null, and the null is passed on to encrypt.
        if(valueObject != null) {
            if(field.getType().equals(String.class)) {
                // The field's type is a String, no conversion needed.
                result = (String)valueObject;
            } else if(field.getType().equals(BigInteger.class)) {
                // The field's type is a BigInteger, convert the BigInteger to String.
                BigInteger bigInteger = (BigInteger)valueObject;
                result = new String(bigInteger.toByteArray(), BYTES_CHARSET);
            } else if(field.getType().equals(byte[].class) || field.getType().equals(Byte[].class)) {
                // The field's type is a byte[], convert the bytes to String.
                byte[] val = (byte[])valueObject;
                result = new String(val, BYTES_CHARSET);
            }
            else if(field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)) {
                // The field's type is a boolean, convert the boolean to String.
                boolean val = (boolean)valueObject;
                result = val ? "true" : "false";
            } else if(field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
                // The field's type is an int, convert the int to String.
                int val = (Integer)valueObject;
                result = String.valueOf(val);
            } else if(field.getType().equals(Long.class) || field.getType().equals(long.class)) {
                // The field's type is a long, convert the long to String.
                long val = (Long)valueObject;
                result = String.valueOf(val);
            } else if(field.getType().equals(Double.class) || field.getType().equals(double.class)) {
                // The field's type is a double, convert the double to String.
                double val = (Double)valueObject;
                result = String.valueOf(val);
            } else if(field.getType().equals(Date.class)) {
                // The field's type is a Date, convert the Date to String.
                Date date = (Date)valueObject;
                // The read side parses this with the ISO-8601 helpers in DateUtils, so both sides
                // must use the same format.
                String dateValue = DateUtils.stringByUsingIso8601Format(date, true);
                result = dateValue;
            } else if(field.getType().equals(Calendar.class)) {
                // The field's type is a Calendar, convert the Calendar to String.
                Calendar calendar = (Calendar)valueObject;
                String dateValue = DateUtils.stringByUsingIso8601Format(calendar, true);
                result = dateValue;
            }
        }
        
        return result;
    }
    
    /**
     * Creates an instance of the <code>ContentValues</code> class
     * that contains the values of all of the properties of the provided
     * savable object.
     *
     * @param savableObject the savable object whose properties should be
     * inserted to the database.
     * @return the <code>ContentValues</code> object that contains
     * all of the values of the provided object.
     * @throws IllegalAccessException thrown if an error occurs retrieving
     * the value of a field found using reflection.
     * @throws IllegalArgumentException thrown if an error occurs retrieving
     * the value of a field found using reflection.
     */
    public static ContentValues getInsertContentValues(SQLiteObject savableObject) throws IllegalAccessException, IllegalArgumentException {
        
        /*
         * Create the content values object that is used to add
         * content to the database.
         */
        ContentValues contentValues = new ContentValues();
        
        /*
         * Get the all of the properties for the savable object except for
         * its inherited properties.
         */
        Set<Field> fields = new HashSet<Field>(Arrays.asList(savableObject.getClass().getDeclaredFields()));
        
        /*
         * Check if the savable object's superclass is SQLiteObject itself,
         * if it is not, get the inherited fields for the object, and add them
         * to the fields set.
         */
        Class<?> superclass = savableObject.getClass().getSuperclass();
        // This matches the field set used when loading, so every column written here can be read
        // back by processCurrentSavableObjectInCursor.
        if(!superclass.equals(SQLiteObject.class)) {
            List<Field> savableObjectSuperFields = Arrays.asList(savableObject.getClass().getSuperclass().getDeclaredFields());
            fields.addAll(savableObjectSuperFields);
        }
        
        /*
         * Loop through each field and check its type. If its type is of another SQLiteObject
         * type, check whether or not the object needs to be persisted, otherwise, simply use
         * the field as a column name and set its type to text, and set its value as the object's
         * unique identifier value.
         *
         * If the field's type is not of the SQLiteObject type, simply set the column name
         * accordingly and set the value appropriately.
         */
        for(Field field : fields) {
            
            field.setAccessible(true);
            
            String fieldName = stripPrefix(field.getName());
            
            if(SQLiteObject.class.isAssignableFrom(field.getType())) {
                // The field is a one to one relationship
                SQLiteObject oneToOneSavableObject = (SQLiteObject) field.get(savableObject);
                // A missing related object is stored as SQL NULL, which the loader skips.
                if(oneToOneSavableObject == null) {
                    contentValues.putNull(fieldName);
                    continue;
                }
                
                try {
                    // Insert the one to one object.
                    oneToOneSavableObject = SQLiteDatabaseManager.saveObject(oneToOneSavableObject);
                    // Get the unique identifier value of the object.
                    Object uniqueIdentifierValueOfObject = getUniqueIdentifierValueForObject(oneToOneSavableObject);
                    
                    // Put the unique identifier value into the field.
                    contentValues.put(fieldName, String.valueOf(uniqueIdentifierValueOfObject));
                } catch(Exception e) {
                    // If saving the related object fails, the column becomes NULL rather than
                    // aborting the whole insert.
                    contentValues.putNull(fieldName);
                }
            } else if(List.class.isAssignableFrom(field.getType()) || field.getType().equals(List.class) || field.getType().equals(ObjectList.class)){
                // The field is a one to many relationship
                
                Class<?> genericClass = ReflectionUtils.getGenericClass(field);
                if(SQLiteObject.class.isAssignableFrom(genericClass)) {
                    List<? extends SQLiteObject> oneToManySavableList;
                    
                    if(field.getType().equals(ObjectList.class)) {
                        ObjectList<? extends SQLiteObject> objectList = (ObjectList<? extends SQLiteObject>)field.get(savableObject);
                        oneToManySavableList = objectList != null ? objectList.getItems() : null;
                    } else {
                        oneToManySavableList = (List<? extends SQLiteObject>)field.get(savableObject);
                    }
                    // An unset list is stored as an empty one.
                    if(oneToManySavableList == null) oneToManySavableList = new ArrayList<SQLiteObject>();
                    
                    List<Object> objectIdentifierValues = new ArrayList<Object>();
                    
                    // Loop through every object.
                    for(SQLiteObject oneToManyObject : oneToManySavableList) {
                        
                        try {
                            // Insert the one to many object.
                            oneToManyObject = SQLiteDatabaseManager.saveObject(oneToManyObject);
                            // Get the unique identifier value of the object.
                            Object oneToManyObjectIdentifierValue = getUniqueIdentifierValueForObject(oneToManyObject);
                            
                            // Continue if the one to many object identifier value is null.
                            if(oneToManyObjectIdentifierValue == null) continue;
                            
                            objectIdentifierValues.add(oneToManyObjectIdentifierValue);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // For example, identifiers 3 and 7 give "3,7", and an empty list gives "". The
                    // loader splits on commas and drops blank pieces.
                    String objectIdentifiersString = StringUtils.join(objectIdentifierValues, ",");
                    
                    // Put the unique identifier value into the field.
                    contentValues.put(fieldName, objectIdentifiersString);
                }
            } else {
                if(SQLiteSecureObject.class.isAssignableFrom(savableObject.getClass())
                        && !((SQLiteSecureObject)savableObject).preventEncryptionFor().contains(fieldName)) {
                    String preEncryptionValue = convertToPreEncryptionValue(field, field.get(savableObject));

                    // Encrypt the value.
                    String encryptionValue = AESCryptoSecure
                    .getInstance()
                    .encrypt(((SQLiteSecureObject)savableObject).getEncryptionKeyForObject(), preEncryptionValue, savableObject.getClass().getName());
                    // Encrypted values are always stored as text, whatever the field's type.
                    contentValues.put(fieldName, encryptionValue);
                } else {
                    if(field.getType().equals(String.class)) {
                        // For Strings.
                        contentValues.put(fieldName, (String) field.get(savableObject));
                    } else if(field.getType().equals(BigInteger.class)) {
                        // For BigIntegers.
                        BigInteger val = (BigInteger) field.get(savableObject);
                        // Two's-complement bytes are stored here, and NULL for no value. They are read
                        // back with new BigInteger(byte[]).
                        contentValues.put(fieldName, val != null ? val.toByteArray() : null);
                    } else if(field.getType().equals(byte[].class) || field.getType().equals(Byte[].class)) {
                        // For byte[] types.
                        byte[] val = (byte[]) field.get(savableObject);
                        contentValues.put(fieldName, val);
                    } else if(field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)) {
                        // For Boolean.
                        contentValues.put(fieldName, (Boolean) field.get(savableObject));
                    } else if(field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
                        // For Integers.
                        contentValues.put(fieldName, (Integer) field.get(savableObject));
                    } else if(field.getType().equals(Long.class) || field.getType().equals(long.class)) {
                        // For Longs.
                        contentValues.put(fieldName, (Long) field.get(savableObject));
                    } else if(field.getType().equals(Double.class) || field.getType().equals(double.class)) {
                        // For Doubles.
                        contentValues.put(fieldName, (Double) field.get(savableObject));
                    } else if(field.getType().equals(Date.class)) {
                        // For Dates
                        String dateValue = DateUtils.stringByUsingIso8601Format((Date)field.get(savableObject), true);
                        contentValues.put(fieldName, dateValue);
                    } else if(field.getType().equals(Calendar.class)) {
                        // For Calendars
                        String dateValue = DateUtils.stringByUsingIso8601Format((Calendar)field.get(savableObject), true);
                        contentValues.put(fieldName, dateValue);
                    } else {
                        // Otherwise, this is an unsupported type.
                        Log.d(SQLiteQueryHelper.class.getName(), "Unsupported column-type: " + savableObject.getClass() + "#" + fieldName);
                    }
                }
            }
            
        }
        
        return contentValues;
    }
    
    /**
     * Returns the where clause used to query an object based on its
     * object id property.
     *
     * @param savableObject the object to interpret.
     * @return the object id where clause based on the provided object.
     */
    public static String getObjectIdWhereClause(SQLiteObject savableObject) {
        // objectId is numeric, so it is not quoted. For example, 12 gives "objectId = 12".
        return "objectId" + " = " + savableObject.getObjectId();
    }
    
    /**
     * Returns a string representation of the table name
     * for the specified savable object type.
     *
     * @param type the savable object type whose table name needs
     * to be found.
     * @return the table name associated with the specified type.
     */
    public static String getTableName(Class<? extends SQLiteObject> type) {
        // The fully qualified class name becomes the table name. For example, a.b.Note gives
        // a_b_note, so renaming or moving a class changes its table.
        return StringUtils.replace(type.getName(), ".", "_").toLowerCase();
    }
    
    /**
     * Returns the string to be used for the database, without a leading underscore.
     * @return the string.
     */
    public static String stripPrefix(String string) {
        // Only one underscore is removed, so "__x" becomes "_x". Names without a leading
        // underscore are returned unchanged.
        if(string.startsWith("_")) {
            string = StringUtils.substring(string, 1);
        }
        
        return string;
    }
    
    public static boolean isStringInt(Object objectValue) {
        boolean isStringInt = false;

        // Null is let through on purpose: Integer.parseInt(null) throws NumberFormatException, so
        // null yields false. Non-String values such as a Long always yield false.
        if(objectValue == null || objectValue instanceof String) {
            try {
                // For example, "42" yields true, while "4.2" and "2147483648" (beyond int range)
                // yield false. Strings that yield false get quoted in where clauses.
                Integer.parseInt((String)objectValue);

                isStringInt = true;
            } catch(NumberFormatException e) {}
        }

        return isStringInt;
    }
}
