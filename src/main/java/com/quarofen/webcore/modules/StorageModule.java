package com.quarofen.webcore.modules;

import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * WebCore Storage module
 * Implements an in-memory key value store
 */
public class StorageModule implements WebCoreModule {
	
	private HashMap<String, String> _localStorage = new HashMap<String, String>();

	@Override
	public boolean allowMultipleInstances() {
		return false;
	}
	
	/**
	 * Stores a variable
	 * 
	 * @param key Reference key
	 * @param value Store value
	 */
	public void save(String key, String value, WCWebView webView) {
		_localStorage.put(key, value);
	}
	
	public void retrieve(String callback, String key, WCWebView webView) {
		String value = "";
		if(_localStorage.containsKey(key)) {
			value = _localStorage.get(key);
		}
		webView.call(callback, "'" + StringEscapeUtils.escapeEcmaScript(value) + "'");
	}
	
	public void remove(String key, WCWebView webView) {
		if(_localStorage.containsKey(key)) {
			_localStorage.remove(key);
		}
	}

}
