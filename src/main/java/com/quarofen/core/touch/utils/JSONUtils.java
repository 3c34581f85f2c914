/*
 * Converts between org.json trees and plain Java maps and lists, and between objects and JSON text
 * through Gson. toJSON and toJSONString turn maps into a JSONObject or into JSON array text.
 * toHashMap and toList go the other way, with putHashMap and putList calling each other so that
 * nested objects become HashMaps and nested arrays become ArrayLists at any depth. toJson and
 * fromJson each build a fresh Gson with the same date pattern and field naming strategy.
 */
package com.quarofen.core.touch.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarofen.core.QuarofenGsonNamingStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Each key is cast to String, so a non-String key throws ClassCastException out of the loop.
     * An entry whose put throws JSONException is logged and dropped, and the remaining entries are
     * still added.
     */
    public static JSONObject toJSON(Map map) {
        Iterator it = map.entrySet().iterator();
        JSONObject holder = new JSONObject();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String key = (String) pairs.getKey();
            Object value = pairs.getValue();
            try {
                holder.put(key, value);
            } catch (JSONException ex) {
                Log.e("Transforming", "There was an error packaging JSON", ex);
            }
        }
        return holder;
    }

    /**
     * Each map becomes one JSONObject, in the list's iteration order, so two maps give text of the
     * form [{...},{...}] and an empty list gives [].
     */
    public static String toJSONString(List<Map> maps) {
        JSONArray jsonArray = new JSONArray();
        for (Map hashMap : maps) {
            jsonArray.put(JSONUtils.toJSON(hashMap));
        }
        return jsonArray.toString();
    }

    public static Map<String, Object> toHashMap(JSONObject object) {
        Map<String, Object> hashMap = new HashMap<>();
        putHashMap(object, hashMap);
        return hashMap;
    }

    /**
     * Fills the caller's map instead of returning one, so the recursion can hand each nested level
     * its own new map.
     */
    public static void putHashMap(JSONObject object, Map<String, Object> hashMap) {
        // A JSONException ends the walk at that key, and entries already copied stay in the map.
        try {
            Iterator<String> keysIterator = object.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();

                Object value = object.get(key);
                // The class is compared exactly, so only plain JSONObject and JSONArray values are
                // unpacked. Anything else, including JSONObject.NULL, is stored unchanged.
                if (value.getClass() == JSONObject.class) {
                    Map<String, Object> subHashMap = new HashMap<>();
                    putHashMap((JSONObject) value, subHashMap);
                    hashMap.put(key, subHashMap);
                } else if (value.getClass() == JSONArray.class) {
                    List<Object> subObjectList = new ArrayList<>();
                    JSONArray jsonArray = (JSONArray) value;
                    putList(jsonArray, subObjectList);
                    hashMap.put(key, subObjectList);
                } else {
                    hashMap.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static List<Object> toList(JSONArray jsonArray) {
        List<Object> objectList = new ArrayList<>();
        putList(jsonArray, objectList);
        return objectList;
    }

    public static void putList(JSONArray jsonArray, List<Object> objectList) {
        for (int i = 0; i < jsonArray.length(); i++) {
            // The try sits inside the loop, so an element that fails is skipped and the rest of
            // the array is still copied.
            try {
                Object element = jsonArray.get(i);
                if (element instanceof JSONObject) {
                    Map<String, Object> subHashMap = new HashMap<>();
                    putHashMap((JSONObject) element, subHashMap);
                    objectList.add(subHashMap);
                } else if (element instanceof JSONArray) {
                    List<Object> subObjectList = new ArrayList<>();
                    putList((JSONArray) element, subObjectList);
                    objectList.add(subObjectList);
                } else {
                    objectList.add(element);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Transforms an object in a new JSON that can be understanded by the API
     *
     * @param object What ever you want to translate as JSON
     * @return A new json object to be consumed by the API principles
     */
    public static String toJson(Object object) {
        String objectJson = "";

        try {
            // On any failure the error is logged and the empty string set above is returned.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").setFieldNamingStrategy(new QuarofenGsonNamingStrategy()).create();
            objectJson = gson.toJson(object);
        } catch (Exception ex) {
            Log.e(JSONUtils.class.getName(), "Error occurred trying to parse JSON", ex);
        }
        return objectJson;
    }

    /**
     * Transforms a JSON in the desire object
     *
     * @param objectJson   JSON string representing an object
     * @param whatDoYouWant Class desired
     * @param <T>          Object representation
     * @return Object representation of the JSON Object
     */
    public static <T extends Object> T fromJson(String objectJson, Class<T> whatDoYouWant) {
        T object = null;
        try {
            // When parsing fails the error is logged and null is returned, so callers must check
            // the result.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").setFieldNamingStrategy(new QuarofenGsonNamingStrategy()).create();
            object = gson.fromJson(objectJson, whatDoYouWant);
        } catch (Exception ex) {
            Log.e(JSONUtils.class.getName(), "Error occurred trying to parse JSON", ex);
        }

        return object;
    }

}
