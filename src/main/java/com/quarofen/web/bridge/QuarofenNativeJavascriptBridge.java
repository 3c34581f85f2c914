/*
 * Receives calls from page JavaScript and forwards each URL to the web view's delegate as a URL
 * loading check.
 */
package com.quarofen.web.bridge;

import android.webkit.JavascriptInterface;

import com.quarofen.web.webview.WCWebView;

import java.lang.ref.WeakReference;

public class QuarofenNativeJavascriptBridge {
	
	/**
	 * A weak reference, so the bridge does not keep the web view alive; once it is collected,
	 * calls are dropped.
	 */
	private WeakReference<WCWebView> _webViewReference;
	
	public QuarofenNativeJavascriptBridge(WCWebView webViewReference){
		_webViewReference = new WeakReference<WCWebView>(webViewReference);
	}
	
	@JavascriptInterface
	public void handleCommunication(String url){
		
		WCWebView webView = _webViewReference.get();
		
		if(webView != null){
			webView.getDelegate().shouldOverrideUrlLoading(webView, url);
		}
	}
}
