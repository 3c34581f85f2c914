/*
 * Runs one JavaScript URL and waits for its reply. doInBackground posts loadUrl to the UI thread
 * and then blocks its background thread on the event's WCEventHandler.
 */
package com.quarofen.web.javascript;

import android.os.AsyncTask;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.web.webview.WCEventHandler;
import com.quarofen.web.webview.WCWebView;

public class WCJavascriptTask extends AsyncTask<String, Boolean, Boolean> {

	private WCWebView _webView;
	private String _task;
	private String _eventId;
	
	public WCJavascriptTask(WCWebView webView, String task, String eventId) { 
		this._webView = webView;
		this._task = task;
		this._eventId = eventId;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		ContextUtils.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.loadUrl(_task);
			}
		});
		
		// The wait lasts at most 5000 ms, and true is returned whether or not a reply came.
		WCEventHandler.getEventHandler(_eventId).waitForResult(5000);
		
		return true;
	}
	
}
