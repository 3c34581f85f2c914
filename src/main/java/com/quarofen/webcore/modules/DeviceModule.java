/*
 * Reports device facts to the web page through webView.call: screen orientation, screen size in
 * dips, an id taken from the Wi-Fi MAC address, a random prefixed id, manufacturer and model, and
 * whether the device is a tablet. Generated ids and the model name are escaped with
 * escapeEcmaScript before being wrapped in single quotes.
 */
package com.quarofen.webcore.modules;

import android.content.res.Configuration;
import android.os.Build;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DeviceUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;

public class DeviceModule implements WebCoreModule {
	
	/**
	 * Passes the current screen's orientation to the callback
	 */
	public void getScreenOrientation(String callback, WCWebView webView) {
		// Any orientation other than landscape, including undefined or square, is reported as
		// portrait.
		if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			webView.call(callback, "landscape");
		} else {
			webView.call(callback, "portrait");
		}
	}
	
	public void getScreenSize(String callback, WCWebView webView) {
		// Width and height go as two separate arguments, each converted from pixels to dips.
		// Prefixing "" turns each number into text.
		webView.call(callback, "" + DisplayUtils.convertPixelsToDip(DisplayUtils.getDisplayWidth()), "" + DisplayUtils.convertPixelsToDip(DisplayUtils.getDisplayHeight()));
	}
	
	public void getDeviceUniqueId(String callback, WCWebView webView) {
		webView.call(callback, "'" + DeviceUtils.getWifiMacAddress() + "'");
	}
	
	public void generateUniqueId(String callback, String prefix, WCWebView webView) {
		// For prefix "order" this gives order-<random UUID>. A null prefix becomes "null-"
		// followed by the UUID.
		String uniqueId = prefix + "-" + UUID.randomUUID().toString();
		webView.call(callback, "'" + StringEscapeUtils.escapeEcmaScript(uniqueId) + "'");
	}
	
	public void getDeviceModel(String callback, WCWebView webView) {
		// Manufacturer and model are joined by a space, and escaping keeps any quote in them from
		// ending the literal early.
		String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		webView.call(callback, "'" + StringEscapeUtils.escapeEcmaScript(deviceModel) + "'");
	}
	
	public void isTabletDevice(String callback, WCWebView webView) {
		if (DeviceUtils.isTabletDevice()) {
			webView.call(callback, "true");
		} else {
			webView.call(callback, "false");
		}
	}
	
	@Override
	public boolean allowMultipleInstances() {
		return false;
	}

}
