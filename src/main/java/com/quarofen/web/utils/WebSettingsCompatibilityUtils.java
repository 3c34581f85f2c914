/*
 * Maps this class's integer plugin-state constants to WebSettings.PluginState and applies the
 * result to a web view's settings; the TargetApi annotations mark the API level each setting
 * requires.
 */
package com.quarofen.web.utils;

import android.annotation.TargetApi;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebSettingsCompatibilityUtils {
	
	public static final int PLUGINSTATE_OFF = 0;
	public static final int PLUGINSTATE_ON = 1;
	public static final int PLUGINSTATE_ON_DEMAND = 2;
	
	@TargetApi(11)
	public static void setAllowContentAccess(WebView webView, boolean yesNo) {
		webView.getSettings().setAllowContentAccess(yesNo);
	}
	
	@TargetApi(8)
	public static void setPluginState(WebView webView, int pluginState) {
		// Values other than 0, 1 and 2 match no case and leave the setting unchanged.
		switch (pluginState) {
		case WebSettingsCompatibilityUtils.PLUGINSTATE_ON:
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			break;
		case WebSettingsCompatibilityUtils.PLUGINSTATE_ON_DEMAND:
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
			break;
		case WebSettingsCompatibilityUtils.PLUGINSTATE_OFF:
			webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
			break;
		}
	}

}
