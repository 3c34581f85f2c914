/*
 * Starts the QR scanner activity for the web layer and returns the scanned text through a
 * callback. scanQRCode saves the web view and callback, registers the module as an activity-result
 * interceptor, then launches the scanner. onActivityResult answers once and deregisters the
 * interceptor. A second scan before the first result replaces the saved callback.
 */
package com.quarofen.webcore.modules;

import android.app.Activity;
import android.content.Intent;

import com.quarofen.core.qr.QRCodeScanner;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.OnActivityResultInterceptor;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * WebCore QR module
 */
public class QRModule implements WebCoreModule, OnActivityResultInterceptor {

	/**
	 * Request code that ties the scanner result to this module in both respondsToRequestCode and
	 * onActivityResult.
	 */
	public static final int QR_ACTIVITY_REQUEST_CODE = 121378;

	@Override
	public boolean allowMultipleInstances() { return false; }

	private WCWebView _webView;
	private String _callback;
	
	public void isAvailable(final String callback, final WCWebView webview) {
		webview.call(callback, "true");
	}

	public void scanQRCode(String callback, WCWebView webview) {
		_webView = webview;
		_callback = callback;
		Intent qrCodeScannerIntent = new Intent(ContextUtils.getInstance().getApplicationContext(), QRCodeScanner.class);
		// Registered before the scanner starts, so an interceptor is in place when the result
		// arrives.
		ContextUtils.getInstance().addOnActivityResultInterceptor(this);
		ContextUtils.getInstance().getMainActivity().startActivityForResult(qrCodeScannerIntent, QR_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public boolean respondsToRequestCode(int requestCode) {
		return requestCode == QR_ACTIVITY_REQUEST_CODE;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent activityResultIntent) {
		// Extract the data passed from the QRCodeScanner activity
		if(requestCode == QR_ACTIVITY_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK && activityResultIntent != null) {
                if(activityResultIntent.hasExtra("QR_RESULT")){
                    String scannedCode = activityResultIntent.getExtras().getString("QR_RESULT");
                    if(_webView != null && _callback != null) {
                        // escapeEcmaScript plus single quotes gives a JavaScript string literal,
                        // so it's arrives as 'it\'s'.
                        _webView.call(_callback, "'" + StringEscapeUtils.escapeEcmaScript(scannedCode) + "'");
                    }
                }
			}
			// Deregistered for any result on this code, including a cancel, in which case the
			// callback is never called.
			ContextUtils.getInstance().removeOnActivityResultInterceptor(this);
		}
		return false;
	}

}
