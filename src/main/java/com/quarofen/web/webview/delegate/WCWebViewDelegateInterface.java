package com.quarofen.web.webview.delegate;

import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

/**
 * Interface for implementing a WebViewClient delegate.
 * This handles the logic for a HTML webview content.
 * 
 */
public abstract interface WCWebViewDelegateInterface {

	/**
	 * On page start.
	 * 
	 * @param view The WebView
	 * @param url The loading URL
	 * @param favicon The favicon will be returned if any
	 * @see WebViewClient#onPageStarted(WebView, String, Bitmap)
	 */
	abstract void onPageStarted(WebView view, String url, Bitmap favicon);
	
	/**
	 * On page start async delegate.
	 * 
	 * @param view The WebView
	 */
	abstract void onPageStartAsync(WebView view);
	
	/**
	 * On page finish.
	 * 
	 * @param view The WebView
	 * @param url The loading URL
	 * @see WebViewClient#onPageFinished(WebView, String)
	 */
	abstract void onPageFinished(WebView view, String url);
	
	/**
	 * On page finish async delegate.
	 * 
	 * @param view The WebView
	 */
	abstract void onPageFinishAsync(WebView view);
	
	/**
	 * On page error.
	 * 
	 * @param view The WebView
	 * @param errorCode The error code from the request
	 * @param description The error description
	 * @param failingUrl The URL that failed to load
	 * @see WebViewClient#onReceivedError(WebView, int, String, String)
	 */
	abstract void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	
	/**
	 * On http auth request (when web requires authentication).
	 * 
	 * @param view The WebView
	 * @param handler The challenger handler
	 * @param host The host requiring authentication
	 * @param realm The realm for that host
	 * @see WebViewClient#onReceivedHttpAuthRequest(WebView, HttpAuthHandler, String, String)
	 */
	abstract void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);
	
	/**
	 * @param view The WebView
	 * @param url The URL for the request
	 * @see WebViewClient#shouldOverrideUrlLoading(WebView, String)
	 */
	abstract boolean shouldOverrideUrlLoading(WebView view, String url);
	
}
