package com.quarofen.core.touch.utils;

import android.support.v4.util.LruCache;

import com.google.gson.Gson;
import com.quarofen.core.CompletionHandler;
import com.quarofen.core.touch.security.AESCryptoSecure;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;

/**
 * Storage can be thought of as a very simple caching mechanism. You can store any Java object via the {@link ObjectStorage#saveObject(Object, CompletionHandler)} method. 
 * This stores the object in the application's files directory as encrypted, JSON serialized objects. The objects can then be retrieved and thrown into a List via the 
 * {@link #getObjectList(Class, CompletionHandler)} method.
 * <br>
 * <br>
 * This is not a database mechanism and is not meant as a full blown database solution. It simply allows you to store and retrieve data without
 * creating extended SQLiteOpenHelper objects or working with preferences.
 */
@Deprecated
public class ObjectStorage {

    /**
     * Creates the shared instance on first call. The lock keeps two threads from each creating
     * their own.
     */
    public ObjectStorage getInstance() {
        synchronized (_instanceLock) {
            if (_instance == null) {
                _instance = new ObjectStorage();
            }
        }
        return _instance;
    }

    // /////////////////
    // PRIVATE
    // //////////

    // Thread pool.
    private static BlockingQueue<Runnable> _threadPoolQueue;
    private static ThreadPoolExecutor _threadPool;
    private static ObjectStorage _instance;
    private static Object _instanceLock = new Object();

    /**
     * Every file is encrypted and decrypted with this one key. It must not change between writing
     * a file and reading it back.
     */
    private static String OBJECT_STORAGE_KEY = "OBJECT_STORAGE_KEY_PLACEHOLDER";

    // Read/Write Lock.
    private static ReadWriteLock _readWriteLock;

    // Object cache.
    private static LruCache<String, String> _objectCache;

    static {

        // A static initializer runs once per class load, so this check always passes here. On 4
        // cores the pool has 3 threads; on 1 core it keeps 1. Core and maximum sizes are equal and
        // the queue is unbounded, so extra tasks wait in the queue rather than adding threads.
        if (_threadPoolQueue == null) {
            // Create a thread pool.
            _threadPoolQueue = new LinkedBlockingQueue<Runnable>();

            // Grab core count for number of threads.
            int coreCount = Runtime.getRuntime().availableProcessors();

            // Limit the number of threads to cores - 1.
            if (coreCount > 1)
                coreCount--;

            // Create thread pool executor based on core count.
            _threadPool = new ThreadPoolExecutor(coreCount, coreCount, 1L, TimeUnit.SECONDS, _threadPoolQueue, new QuarofenThreadFactory(coreCount));

            // One lock covers every file. Writes and deletes are exclusive, while reads may run
            // together. A thread holding the read lock must never ask for the write lock:
            // ReentrantReadWriteLock does not upgrade and would block forever.
            _readWriteLock = new ReentrantReadWriteLock();
            // With no sizeOf override, LruCache counts entries, so this caps the number of cached
            // strings. Keys are file names and values are plain JSON.
            _objectCache = new LruCache<String, String>(4194304);
        }
    }

    /**
     * The decryption and retrieval times.
     */
    private static List<Integer> _readingTime = new ArrayList<Integer>();
    private static List<Integer> _decryptionTime = new ArrayList<Integer>();

    // Separator between the object type name and the time stamp in file names.
    private static final String FILE_NAME_SEPARATOR = "-";

    // The time stamp of the last file name made, so that each save gets a name of its own.
    private static long _lastFileTime;

    /**
     * Serialization happens when the task runs, not when this is called, so changes made to the
     * object in between are saved. Each call writes a new time-stamped file; saving the same
     * object twice leaves two files. The handler runs on a pool thread with a null error, even if
     * the write failed. A null object throws inside the task, and then the handler is not run.
     */
    public static void saveObject(final Object object, final CompletionHandler<Void> completionHandler) {
        _threadPool.execute(new Runnable() {

            @Override
            public void run() {
                // Create JSON object from object param.
                Gson gson = new Gson();
                String json = gson.toJson(object);

                // Write object to file.
                writeToFile(json, object.getClass().getName(), false);

                // Run completion handler.
                if (completionHandler != null) {
                    completionHandler.onCompletion(null, null);
                }
            }
        });
    }

    /**
     * Saves an object to storage. Objects saved here are encrypted and time
     * stamped clones.
     * 
     * @param object
     *            The object to be saved.
     */
	@Deprecated
    public static void saveObject(final Object object) {
        // Create JSON object from object param.
        Gson gson = new Gson();
        // Runs on the caller's thread and blocks there for the write lock and the disk write.
        String json = gson.toJson(object);

        // Write object to file.
        writeToFile(json, object.getClass().getName(), false);
    }

    /**
     * Retrieves the objects stored on disk for the object type supplied as an
     * argument, keyed by their file names.
     * 
     * @param objectType
     *            The class object type to get from disk.
     * @param completionHandler
     *            Receives all objects found for files that match the provided type.
     */
    public static <T> void getObjectFileList(final Class<T> objectType, final CompletionHandler<HashMap<String, T>> completionHandler) {
        // Matching uses "contains", not equality. The prefix "b.Foo-" is also found inside
        // "a.b.Foo-12", so types whose names end the same way can mix. Unreadable files are
        // skipped. The handler gets an empty map when nothing matches, and its error is always
        // null.
        _threadPool.execute(new Runnable() {

            @Override
            public void run() {
                HashMap<String, T> fileHashMap = new HashMap<String, T>();

                // Loop through all files in applications directory.
                for (File file : ContextUtils.getInstance().getApplicationContext().getFilesDir().listFiles()) {
                    // Determine if the file name contains the supplied object
                    // type.
                    if (file.getName().contains(objectType.getName() + FILE_NAME_SEPARATOR)) {
                        // Read JSON object from file.
                        T testObject = read(objectType, file, false);

                        // A null object means the file could not be read, so it
                        // is left out of the result.
                        if (testObject != null) {
                        	fileHashMap.put(file.getName(), testObject);
                        }
                    }
                }

                if (completionHandler != null) {
                    completionHandler.onCompletion(fileHashMap, null);
                }
            }

        });

    }
    
    /**
     * Determines if the storage contains objects of a given class type.
     * <br><br>
     * Performs asynch and passes result into completion handler.
     * @param completionHandler The completion handler to perform upon return.
     * @param objectTypes The objects to look for. NOTE: This method does use String comparison so
     * it can mistake for object types that CONTAIN same String.
     */
    public static void hasObjectsOfType(final CompletionHandler<Boolean> completionHandler, Class... objectTypes) {
        // Stops at the first file that matches any of the given types. With no types passed in, it
        // reports false.
        _threadPool.execute(new Runnable() {

            @Override
            public void run() {
                boolean success = false;

                // Loop through all files in applications directory.
                for (File file : ContextUtils.getInstance().getApplicationContext().getFilesDir().listFiles()) {
                    
                    // Loop through passed in objects. See NOTE in methods javadoc.
                    for (Class objectType : objectTypes) {

                        // Determine if the file name contains the supplied object
                        // type.
                        if (file.getName().contains(objectType.getName() + FILE_NAME_SEPARATOR)) {
                            success = true;
                            
                            if (completionHandler != null) {
                                completionHandler.onCompletion(success, null);
                            }
                            return;
                        }
                    }
                }

                // Could not find the object.
                if (completionHandler != null) {
                    completionHandler.onCompletion(success, null);
                }
            }

        });
    }

    /**
     * Obtains a list of objects for a specified type from the base {@link ObjectStorage#getObjectFileList(Class, CompletionHandler)} method.
     * @param objectType
     * @param completionHandler
     */
    public static <T> void getObjectList(final Class<T> objectType, final CompletionHandler<List<T>> completionHandler) {
        // List order follows HashMap iteration, not save order. completionHandler must not be null
        // because it is called unconditionally.
        getObjectFileList(objectType, new CompletionHandler<HashMap<String, T>>() {

            @Override
            public void onCompletion(HashMap<String, T> result, Exception error) {
                completionHandler.onCompletion(new ArrayList<T>(result.values()), error);
            }
        });
    }

    /**
     * Returns a list of objects where the property name specified for a given type matches the value.
     * <br><br>
     * For example, if you have an object called User, and you had properties of type positionNumber and active,
     * you could retrieve all objects of type User where their activity state is active == true. Underscore characters
     * are stripped from the field names and the comparison with the property name ignores case.
     * Strings are compared ignoring case, other values by equality.
     * @param type The object type
     * @param propertyName The property name to check on.
     * @param value Must match the value of the property.
     * @param completionHandler The completion handler to obtain result.
     */
    public static <T> void getObjectListWithPropertyMatching(final Class<T> type, final String propertyName, final Object value, final CompletionHandler<List<T>> completionHandler) {
        // Obtain a list of objects for the specified type.
        getObjectList(type, new CompletionHandler<List<T>>() {

            // Only fields declared on the object's own class are checked, not inherited ones.
            // Names are compared after removing underscores, so "_user_id" matches "userId".
            // Fields that reduce to the same name, such as "id" and "_id", can each add the same
            // object, so duplicates are possible. When a stored field holds a String, value must
            // not be null.
            @Override
            public void onCompletion(List<T> result, Exception error) {

                List<T> resultList = new ArrayList<T>();
                
                try {

                    // Loop through list checking for requested property name and value.
                    for (T object : result) {
                        // Loop through all declared fields for this object to find values.
                        for (Field field : object.getClass().getDeclaredFields()) {
                            // Determine if this field's name is equivalent to 
                            // the property name given.
                            if (field.getName().replace("_", "").equalsIgnoreCase(propertyName)) {
                                // Make field accessible and retrieve the objects value.
                                field.setAccessible(true);
                                Object objectValue = field.get(object);
                                // Check for data type mismatches.
                                if (objectValue != null && objectValue.getClass() == String.class && value.getClass() == String.class) {
                                    // Check string for equality disregarding case.
                                    if (StringUtils.equalsIgnoreCase((String) objectValue, (String) value)) {
                                        resultList.add(object);
                                    }
                                } else {
                                    // Non-String values match when they are equal, e.g. two
                                    // Integers of 1000 held in separate objects.
                                    if (objectValue == null ? value == null : objectValue.equals(value)) {
                                        resultList.add(object);
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException e) {

                } finally {
                    // Always runs, even after an IllegalAccessException, and delivers whatever
                    // matched so far with a null error.
                    if (completionHandler != null) {
                        completionHandler.onCompletion(resultList, null);
                    }
                }
            }
        });
    }

    /**
     * Returns a list of objects where the property name specified for a given type does NOT match the value.
     * <br><br>
     * For example, if you have an object called User, and you had properties of type positionNumber and active,
     * you could retrieve all objects of type User where their activity state is not active == true. Underscore characters
     * are stripped from the field names and the comparison with the property name ignores case.
     * Strings are compared ignoring case, other values by equality.
     * @param type The object type
     * @param propertyName The property name to check on.
     * @param value Must not match the value of the property.
     * @param completionHandler The completion handler to obtain result.
     */
    public static <T> void getObjectListWithPropertyNotMatching(final Class<T> type, final String propertyName, final Object value, final CompletionHandler<List<T>> completionHandler) {
        // Obtain a list of objects for the specified type.
        getObjectList(type, new CompletionHandler<List<T>>() {

            // Objects that lack the property are never returned. A stored null counts as not
            // matching whenever value is non-null.
            @Override
            public void onCompletion(List<T> result, Exception error) {

                List<T> resultList = new ArrayList<T>();

                try {

                    // Loop through list checking for requested property name and value.
                    for (T object : result) {
                        // Loop through all declared fields for this object to find values.
                        for (Field field : object.getClass().getDeclaredFields()) {
                            // Determine if this field's name is equivalent to 
                            // the property name given.
                            if (field.getName().replace("_", "").equalsIgnoreCase(propertyName)) {
                                // Make field accessible and retrieve the objects value.
                                field.setAccessible(true);
                                Object objectValue = field.get(object);
                                // Check for data type mismatches.
                                if (objectValue != null && objectValue.getClass() == String.class && value.getClass() == String.class) {
                                    // Check string for equality disregarding case.
                                    if (!StringUtils.equalsIgnoreCase((String) objectValue, (String) value)) {
                                        resultList.add(object);
                                    }
                                } else {
                                    if (objectValue == null ? value != null : !objectValue.equals(value)) {
                                        resultList.add(object);
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } finally {
                    if (completionHandler != null) {
                        completionHandler.onCompletion(resultList, null);
                    }
                }

            }
        });
    }

    /**
     * Gets all objects of a given type where the desired property is null or empty.
     * @param type
     * @param propertyName
     * @param completionHandler
     */
    public static <T> void getObjectListWithNilProperty(final Class<T> type, final String propertyName, final CompletionHandler<List<T>> completionHandler) {
        // Obtain a list of objects for the specified type.
        getObjectList(type, new CompletionHandler<List<T>>() {

            // An empty String counts as nil but a whitespace-only String does not. Objects that
            // lack the property are not returned.
            @Override
            public void onCompletion(List<T> result, Exception error) {

                List<T> resultList = new ArrayList<T>();

                try {

                    // Loop through list checking for requested property name and nil.
                    for (T object : result) {
                        // Loop through all declared fields for this object to find values.
                        for (Field field : object.getClass().getDeclaredFields()) {
                            // Determine if this field's name is equivalent to 
                            // the property name given.
                            if (field.getName().replace("_", "").equalsIgnoreCase(propertyName)) {
                                // Make field accessible and retrieve the objects value.
                                field.setAccessible(true);
                                Object objectValue = field.get(object);
                                // Check for data type mismatches.
                                if (objectValue != null && objectValue.getClass() == String.class) {
                                    // Check string for empty values.
                                    if (StringUtils.isEmpty((String) objectValue)) {
                                        resultList.add(object);
                                    }
                                } else {
                                    if (objectValue == null) {
                                        resultList.add(object);
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } finally {
                    if (completionHandler != null) {
                        completionHandler.onCompletion(resultList, null);
                    }
                }

            }
        });
    }

    /**
     * Gets a list of all objects of a given type where the object has a non null and non empty property.
     * @param type
     * @param propertyName
     * @param completionHandler
     */
    public static <T> void getObjectListHavingProperty(final Class<T> type, final String propertyName, final CompletionHandler<List<T>> completionHandler) {
        // Obtain a list of objects for the specified type.
        getObjectList(type, new CompletionHandler<List<T>>() {

            // Any non-null non-String value counts. A whitespace-only String also counts, because
            // only emptiness is tested.
            @Override
            public void onCompletion(List<T> result, Exception error) {

                List<T> resultList = new ArrayList<T>();

                try {

                    // Loop through list checking for requested property name and non nil values.
                    for (T object : result) {
                        // Loop through all declared fields for this object to find values.
                        for (Field field : object.getClass().getDeclaredFields()) {
                            // Determine if this field's name is equivalent to 
                            // the property name given.
                            if (field.getName().replace("_", "").equalsIgnoreCase(propertyName)) {
                                // Make field accessible and retrieve the objects value.
                                field.setAccessible(true);
                                Object objectValue = field.get(object);
                                // Check for data type mismatches.
                                if (objectValue != null && objectValue.getClass() == String.class) {
                                    // Check string for non empty values.
                                    if (StringUtils.isNotEmpty((String) objectValue)) {
                                        resultList.add(object);
                                    }
                                } else {
                                    if (objectValue != null) {
                                        resultList.add(object);
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException e) {

                } finally {
                    if (completionHandler != null) {
                        completionHandler.onCompletion(resultList, null);
                    }
                }

            }
        });
    }

    

    /**
     * Returns the first object of a given type with property name that matches the specified value.
     * @param type The object type
     * @param propertyName The property name to check on.
     * @param value Must match the value of the property.
     * @param completionHandler The completion handler to obtain result.
     */
    public static <T> void getObjectWithPropertyMatching(final Class<T> type, final String propertyName, final Object value, final CompletionHandler<T> completionHandler) {
        // Obtain a list of objects for the specified type.
        getObjectListWithPropertyMatching(type, propertyName, value, new CompletionHandler<List<T>>() {

            @Override
            public void onCompletion(List<T> result, Exception error) {
                // The first element follows HashMap order, not save order. completionHandler must
                // not be null.
                if (result.size() > 0) {
                    completionHandler.onCompletion(result.get(0), null);
                } else {
                    completionHandler.onCompletion(null, null);
                }
            }
        });
    }

    /**
     * Searches for objects of type T, and where their property name matches the given value, we overwrite 
     * the stored object with the given object.
     * <br><br>
     * An object file is only deleted and replaced if the stored property value is not blank, the property
     * value of the given object is not blank, and the stored property value equals the given value ignoring case.
     * 
     * @param type The object type
     * @param overwriteObject The object to save in place of the matching objects.
     * @param propertyName The property name to check on.
     * @param value Must match the value of the property.
     * @param completionHandler Run when the search has finished.
     */
    public static <T> void overwriteObjectWithPropertyMatching(final Class<T> type, final Object overwriteObject, final String propertyName, final String value, final CompletionHandler<Void> completionHandler) {

        // A null overwriteObject does nothing, and the handler is never run.
        if (overwriteObject != null) {
            _threadPool.execute(new Runnable() {

                @Override
                public void run() {
                    // This call only queues another task, so the outer pool thread is freed at
                    // once. That holds even when the pool has a single thread.
                    ObjectStorage.getObjectFileList(type, new CompletionHandler<HashMap<String, T>>() {

                        @Override
                        public void onCompletion(HashMap<String, T> result, Exception error) {
                            try {

                                Iterator<Map.Entry<String, T>> it = result.entrySet().iterator();

                                    while (it.hasNext()) {
                                        Map.Entry<String, T> pair = it.next();
                                        T testObject = pair.getValue();

                                        // Loop through all declared fields for
                                        // this object to find values.
                                        for (Field field : testObject.getClass().getDeclaredFields()) {
                                            // Determine if this field's name is
                                            // equivalent to the property name
                                            // given.
                                            if (field.getName().replace("_", "").equalsIgnoreCase(propertyName)) {
                                                // Make field accessible and get
                                                // the object value.
                                                field.setAccessible(true);
                                                // The property must be a String field.
                                                // overwriteObject must be an instance of the same
                                                // class as the stored objects, or Field.get rejects
                                                // it.
                                                String primaryValue = (String) field.get(testObject);
                                                // Get the secondary passed in value.
                                                String secondaryValue = (String) field.get(overwriteObject);

                                                // If our property name matches
                                                // the given value, overwrite
                                                // the object at this file.
                                                if (!StringUtils.isBlank(primaryValue) && !StringUtils.isBlank(secondaryValue) && primaryValue.equalsIgnoreCase(value)) {
                                                    // Delete file corresponding to this object.
                                                    deleteFile(new File(ContextUtils.getInstance().getApplicationContext().getFilesDir(), pair.getKey()), true);
                                                    
                                                    // Save secondary object.
                                                    saveObject(overwriteObject, null);
                                                }
                                            }
                                        }
                                    }

                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } finally {
                                // Runs after the deletes. The replacement saves were queued
                                // asynchronously and may not have finished yet. Each matching file
                                // queues its own save, so N matches leave N copies.
                                if (completionHandler != null) {
                                    completionHandler.onCompletion(null, null);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Delete all objects for a given type from the file system managed by this {@link ObjectStorage} object.
     * @param objectType  The type of the objects to delete.
     * @param completionHandler The completion handler when all objects have been deleted. 
     */
    public static void deleteObjects(Class<?> objectType, CompletionHandler<Void> completionHandler) {
        // Loop through all files in applications directory.
        for (File file : ContextUtils.getInstance().getApplicationContext().getFilesDir().listFiles()) {
            // Determine if the file name contains the supplied object
            // type.
            if (file.getName().contains(objectType.getName() + FILE_NAME_SEPARATOR)) {

                // Runs synchronously on the caller's thread, unlike the getters.
                deleteFile(file, true);
            }
        }
        
        if (completionHandler != null) {
            completionHandler.onCompletion(null, null);
        }
    }
    
    /**
     * Deletes objects of a given type with a property name that equals a passed in String value.
     * @param objectType The objects to delete.
     * @param propertyName The property name to retrieve.
     * @param value The value to check on, this must be of type String and equal the value to delete.
     * @param completionHandler Run when all objects have been deleted. 
     */
    public static void deleteObjectWithPropertyMatching(Class<?> objectType, String propertyName, String value, CompletionHandler<Void> completionHandler) {
        
        // Get all applicable file names for this object type.
        List<File> files = getFiles(objectType);
        // Runs on the caller's thread. Reads may use cached JSON because caching is enabled here.
        for (File file : files) {
            // Read JSON object from file.
            Object object = read(objectType, file, true);
            
            if (object != null) {
                if (doesPropertyMatch(object, propertyName, value)) {
                    // Delete object file.
                    deleteFile(file, true);
                }
            }
        }
        
        // Run completion handler.
        if (completionHandler != null) {
            completionHandler.onCompletion(null, null);
        }
    }

    /**
     * Creates a name for an object being saved to the application's files directory.
     * 
     * @return A time stamped filename for the object
     */
    private static String createFileName(String objectName) {

        // For example, "com.x.User" saved at 1234 ms gives "com.x.User-1234". A save in the same
        // millisecond as the previous one takes the next millisecond, so no file is written over.
        // Called under the write lock.
        String fileName = objectName + FILE_NAME_SEPARATOR;

        // Milliseconds is based on 1970.
        _lastFileTime = Math.max(Calendar.getInstance().getTimeInMillis(), _lastFileTime + 1);
        fileName += String.valueOf(_lastFileTime);

        return fileName;
    }

    /**
     * Writes an encrypted JSON object to the filesystem.
     * 
     * @param json
     *            The JSON object to write.
     * @param objectType
     *            The java object type to save.
     * @param cacheEnabled True if the writing should be cached.
     */
    @SuppressWarnings("resource")
    private static void writeToFile(String json, String objectType, boolean cacheEnabled) {
        try {
            // Waits forever, so should not use entire pool.
            _readWriteLock.writeLock().lock();
                
            String fileName = createFileName(objectType);
            
            // Open file for writing.
            File cacheFile = new File(ContextUtils.getInstance().getApplicationContext().getFilesDir(), fileName);
            
            // Save into cache.
            if (cacheEnabled) {
                _objectCache.put(fileName, json);
            }
            
            // "rw" creates the file if it is missing. The text written must contain only
            // single-byte characters, because read() rebuilds it one byte per char.
            RandomAccessFile randomAccessCacheFile = new RandomAccessFile(cacheFile, "rw");
            randomAccessCacheFile.write(AESCryptoSecure.getInstance().encrypt(OBJECT_STORAGE_KEY, json).getBytes());
            randomAccessCacheFile.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _readWriteLock.writeLock().unlock();
        }
    }
    
  

    /**
     * Reads a single object from the provided file if it exists in storage. We
     * assume that the file is encrypted, and we create it's decrypted version
     * in memory.
     * <br><br>
     * If caching is enabled and the cache holds the JSON for this file, the
     * cached JSON is used instead of the file.
     * @param objectType The object type to read the provided file as (cast the object to).
     * @param file  The file to read as an object.
     * @return A object that is already cast and ready to be used, or null if it could not be read.
     */
    private static <T> T read(Class<T> objectType, File file, boolean cacheEnabled) {
        T object = null;

        try {
            // Waits forever, so should not use entire pool.
            _readWriteLock.readLock().lock();
            
            // The cache is checked every time, but its value is used only when caching is enabled
            // and the cached string is not blank.
            String jsonString = _objectCache.get(file.getName());
            if (StringUtils.isNotBlank(jsonString) && cacheEnabled) {
                object = new Gson().fromJson(jsonString, objectType);
            } else {
                // Read from file.
                String inString = "";
                RandomAccessFile randomAccessCacheFile = new RandomAccessFile(file, "rw");
                while (true) {
                    // RandomAccessFile.readLine maps each byte to one char. Lines are then joined
                    // without their line breaks, so the encrypted text must not depend on
                    // newlines.
                    String readingLine = randomAccessCacheFile.readLine();
                    if (readingLine != null) {
                        inString += readingLine;
                    } else {
                        // Decrypt in memory.
                        inString = AESCryptoSecure.getInstance().decrypt(OBJECT_STORAGE_KEY, inString);
                        object = new Gson().fromJson(inString, objectType);
                        randomAccessCacheFile.close();
                        // Returning here still runs the finally block, which releases the read
                        // lock.
                        return object;
                    }
                }
            }
        } catch (Exception e) {
            // Unreadable files yield whatever was read so far (usually null).

        } finally {
            _readWriteLock.readLock().unlock();
        }
        return object;
    }
    
    /**
     * The cache entry and the file are removed under the same write lock, so no read runs between
     * the two steps. The result of File.delete is ignored, so a failed delete leaves the file in
     * place.
     */
    private static void deleteFile(File file, boolean cacheEnabled) {
        try {
            
            // Waits forever, so should not use entire pool.
            _readWriteLock.writeLock().lock();
            
            // Delete from cache.
            if (cacheEnabled) {
                _objectCache.remove(file.getName());
            }
            
            // Destroy file.
            file.delete();
            
        } catch (Exception e) {
            e.printStackTrace();
          
        } finally {
            _readWriteLock.writeLock().unlock();
        }
    }
    
    /**
     * Returns false when object is null, when the property holds null, or when the property is not
     * a String. A field that reduces to the property name and holds null ends the search at once.
     */
    private static boolean doesPropertyMatch(Object object, String propertyName, String value) {
        boolean result = false;
        
        try {
            if (object != null) {
                // Loop through all declared fields for this object to
                // find values.
                for (Field field : object.getClass().getDeclaredFields()) {
                    // Determine if this field's name is
                    // equivalent to the property name
                    // given.
                    if (field.getName().replace("_", "").equalsIgnoreCase(propertyName)) {
                        // Make field accessible and get
                        // the object value.
                        field.setAccessible(true);
                        String compareValue = (String) field.get(object);
                        if (compareValue == null) {
                            return result;
                        }
                        // Compare property value to passed in value.
                        if (compareValue.equalsIgnoreCase(value)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            
        }
        return result;
    }
    
    /**
     * Uses the same "contains" rule as the other lookups, so longer type names can also match.
     */
    private static List<File> getFiles(Class<?> objectType) {
        List<File> result = new ArrayList<File>();
        
        // Loop through all files in applications directory.
        for (File file : ContextUtils.getInstance().getApplicationContext().getFilesDir().listFiles()) {
            // Determine if the file name contains the supplied object
            // type.
            if (file.getName().contains(objectType.getName() + FILE_NAME_SEPARATOR)) {
                result.add(file);
            }
        }
        return result;
    }
}
