package com.quarofen.core.touch.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Key/value storage of the application, kept in its default shared preferences. Setters take the
 * value first and the key second.
 */
public class ApplicationPreferences {

	@SuppressWarnings("deprecation")
	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ContextUtils.getInstance().getApplicationContext());
	}

	public static void setStringForKey(String value, String key) {
		getPreferences().edit().putString(key, value).apply();
	}

	/**
	 * @return The stored string, null if absent
	 */
	public static String stringForKey(String key) {
		return getPreferences().getString(key, null);
	}

	public static void setIntegerForKey(int value, String key) {
		getPreferences().edit().putInt(key, value).apply();
	}

	/**
	 * @return The stored integer, 0 if absent
	 */
	public static int integerForKey(String key) {
		return getPreferences().getInt(key, 0);
	}

	public static void setBooleanForKey(boolean value, String key) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	/**
	 * @return The stored boolean, false if absent
	 */
	public static boolean booleanForKey(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public static boolean hasPreferenceForKey(String key) {
		return getPreferences().contains(key);
	}

	public static void removePreferenceForKey(String key) {
		getPreferences().edit().remove(key).apply();
	}
}
