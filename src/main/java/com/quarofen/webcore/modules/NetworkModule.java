/*
 * Answers web queries about connectivity with the text true or false, using the Wi-Fi and mobile
 * states from Reachability.
 */
package com.quarofen.webcore.modules;

import android.net.NetworkInfo.DetailedState;

import com.quarofen.core.touch.utils.Reachability;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

/**
 * WebCore Network module
 */
public class NetworkModule implements WebCoreModule {

	@Override
	public boolean allowMultipleInstances() {
		return true;
	}

	public void hasInternetConnection(final String callback, final WCWebView webView) {
		// A network counts only if it is available and its detailed state is not DISCONNECTED;
		// either Wi-Fi or mobile is enough, and a null mobile reachability counts as absent.
		if(
			(Reachability.reachabilityViaWifi().isAvailable() && Reachability.reachabilityViaWifi().getDetailedState() != DetailedState.DISCONNECTED)			 
			  ||
			(Reachability.reachabilityViaMobile() != null && Reachability.reachabilityViaMobile().isAvailable() && Reachability.reachabilityViaMobile().getDetailedState() != DetailedState.DISCONNECTED)
		) {
			webView.call(callback, "true");
		} else {
			webView.call(callback, "false");
		}
	}

	public void hasDataConnection(final String callback, final WCWebView webView) {
		// Mobile only: when mobile reachability is null, this always answers false.
		if(
			Reachability.reachabilityViaMobile() != null && Reachability.reachabilityViaMobile().isAvailable() && Reachability.reachabilityViaMobile().getDetailedState() != DetailedState.DISCONNECTED
		) {
			webView.call(callback, "true");
		} else {
			webView.call(callback, "false");
		}
	}

	public void hasWifiConnection(final String callback, final WCWebView webView) {
		// The same Wi-Fi test as in hasInternetConnection, without the mobile branch.
		if(Reachability.reachabilityViaWifi().isAvailable() && Reachability.reachabilityViaWifi().getDetailedState() != DetailedState.DISCONNECTED) {
			webView.call(callback, "true");
		} else {
			webView.call(callback, "false");
		}
	}

}
