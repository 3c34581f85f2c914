package com.quarofen.core.touch.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value storage of the application, kept in its default shared preferences. Absent keys read
 * as 0, false or null.
 */
public class SharedPreferencesUtility {

	@SuppressWarnings("deprecation")
	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ContextUtils.getInstance().getApplicationContext());
	}

	public static boolean hasPreference(String key) {
		return getPreferences().contains(key);
	}

	public static long getLong(String key) {
		return getPreferences().getLong(key, 0L);
	}

	public static void saveLong(String key, long value) {
		getPreferences().edit().putLong(key, value).apply();
	}

	public static boolean getBoolean(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public static void saveBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	public static int getInt(String key) {
		return getPreferences().getInt(key, 0);
	}

	public static void saveInt(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	public static String getString(String key) {
		return getPreferences().getString(key, null);
	}

	public static void saveString(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public static void removeString(String key) {
		getPreferences().edit().remove(key).apply();
	}

	/**
	 * A copy of every stored entry. Removing a key from the copy also removes the stored
	 * preference, and may be done while iterating the copy's keys.
	 */
	public static Map<String, ?> getAll() {
		return new ConcurrentHashMap<String, Object>(getPreferences().getAll()) {
			@Override
			public Object remove(Object key) {
				removeString((String) key);
				return super.remove(key);
			}
		};
	}
}
