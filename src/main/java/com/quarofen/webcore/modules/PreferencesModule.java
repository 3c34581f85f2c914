/*
 * Lets the web layer store and read string and boolean values in ApplicationPreferences, replying
 * through a callback.
 */
package com.quarofen.webcore.modules;

import com.quarofen.core.touch.utils.ApplicationPreferences;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import org.json.JSONObject;

/**
 * WebCore Preferences module
 */
public class PreferencesModule implements WebCoreModule {

	@Override
	public boolean allowMultipleInstances() {
		return false;
	}

	/**
	 * The value comes before the key in the argument order.
	 */
	public void setString(String value, String key) {
		ApplicationPreferences.setStringForKey(value, key);
	}

	public void getString(String key, String callback, WCWebView webView) {
		boolean hasString = ApplicationPreferences.hasPreferenceForKey(key);
		if(!hasString) {
			// A missing key answers the JavaScript literal null; a present value is JSON-quoted,
			// so a"b arrives as "a\"b".
			webView.call(callback, "null");
		} else {
			String value = ApplicationPreferences.stringForKey(key);
			webView.call(callback, JSONObject.quote(value));
		}
	}

	public void setBoolean(Boolean value, String key) {
		// A null value removes the key, so a later getBoolean reports false.
		if(value == null) {
			ApplicationPreferences.removePreferenceForKey(key);
		} else {
			ApplicationPreferences.setBooleanForKey(value, key);
		}
	}

	public void getBoolean(String key, String callback, WCWebView webView) {
		boolean hasBoolean = ApplicationPreferences.hasPreferenceForKey(key);
		if(!hasBoolean) {
			// A missing key answers false, the same as a stored false.
			webView.call(callback, "false");
		} else {
			boolean value = ApplicationPreferences.booleanForKey(key);
			webView.call(callback, value ? "true" : "false");
		}
	}

}
