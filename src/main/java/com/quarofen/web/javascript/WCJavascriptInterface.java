/*
 * Lets Java code read values from the page's JavaScript by loading a "javascript:" URL that calls
 * back into one of this object's waitFor methods with a freshly generated event id. Each getter
 * starts a worker thread, which runs a WCJavascriptTask that loads the script and blocks on the
 * WCEventHandler for that id. The matching callback stores the reply, either in _eventVariables
 * under the id or in the bounds fields, and then opens that handler. The worker then reads the
 * stored value and passes it to a CompletionHandler or a Handler. The scripts call
 * window.WCJavascriptInterface, so the callbacks arrive only when this object is reachable under
 * that name in the page.
 */
package com.quarofen.web.javascript;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.web.webview.WCEventHandler;
import com.quarofen.web.webview.WCWebView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WCJavascriptInterface {

	private WCWebView webView;
	/**
	 * Replies keyed by event id; callbacks write them on the JavaScript bridge thread and worker
	 * threads read them after their wait ends.
	 */
	Map<String, String> _eventVariables = new HashMap<String, String>();
	/**
	 * These three hold the values from the latest waitForContentBounds callback and are not keyed
	 * by event id.
	 */
	private int _clientWidth;
	private int _scrollWidth;
	private int _offsetHeight;

	public WCJavascriptInterface(WCWebView webView) {
		this.webView = webView;
	}

	/**
	 * Returns at once and delivers the bounds later on a worker thread; if anything on that thread
	 * throws, the trace is printed and completionHandler is not called.
	 */
	public void getContentBounds(final WCWebView webView, final CompletionHandler<Rect> completionHandler) {
		try {
			final String eventId = generateEventId();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Looper.prepare();
						
						WCJavascriptTask task = new WCJavascriptTask(webView, "javascript:window.WCJavascriptInterface.waitForContentBounds('" + eventId + "', document.body.clientWidth, document.body.scrollWidth, document.body.offsetHeight)", eventId);
						task.execute();
						// get() blocks this worker until doInBackground returns, which happens
						// when the callback opens the event or after the task's 5000 ms wait.
						task.get();
	
						// Picks the smaller non-zero width and falls back to the other when one is
						// zero: client 320 with scroll 980 gives 320, client 0 with scroll 980
						// gives 980, and both zero gives 0.
						int contentWidth = 0;
						if (getClientWidth() == 0)
							contentWidth = getScrollWidth();
						else if (getScrollWidth() == 0)
							contentWidth = getClientWidth();
						else if (getClientWidth() < getScrollWidth())
							contentWidth = getClientWidth();
						else
							contentWidth = getScrollWidth();
						
						int contentHeight = getOffsetHeight();
						completionHandler.onCompletion(new Rect(0, 0, contentWidth, contentHeight), null);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}).start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void waitForContentBounds(String eventId, int clientWidth, int scrollWidth, int offsetHeight) {
		// The fields are written before resultReceived so that the worker, once woken, reads the
		// new values.
		_clientWidth = clientWidth;
		_scrollWidth = scrollWidth;
		_offsetHeight = offsetHeight;
		
		WCEventHandler.getEventHandler(eventId).resultReceived();
	}
	
	/**
	 * The variable text is spliced into the script as a JavaScript expression and evaluated in the
	 * page; the method always returns null and the value arrives only through resultHandler.
	 */
	@JavascriptInterface
	@SuppressLint("NewApi")
	public String getVariable(final WCWebView webView, final String variable, final CompletionHandler<Object> resultHandler) {
		final String eventId = generateEventId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					
					WCJavascriptTask task = new WCJavascriptTask(webView, "javascript:window.WCJavascriptInterface.waitForVariable('" + eventId + "', " + variable + ")", eventId);
		
					// On Honeycomb and later the task runs on the thread pool executor, so it does
					// not wait in line behind other AsyncTasks on the default serial executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						task.execute();
					}
	
					task.get();
					
					resultHandler.onCompletion(_eventVariables.get(eventId), null);
				} catch (Exception exception) {
					// On failure the handler still gets whatever reply is stored for this id,
					// which is null if none arrived, together with the exception.
					resultHandler.onCompletion(_eventVariables.get(eventId), exception);
				}
			}
		}).start();
		return null;
	}
	
	@JavascriptInterface
	public void waitForVariable(String eventId, String value) {
		_eventVariables.put(eventId, value);
		WCEventHandler.getEventHandler(eventId).resultReceived();
	}
	
	/**
	 * Appends "()" so the named method is called with no arguments; its result is sent as
	 * Message.obj, and no message is sent when resultHandler is null.
	 */
	@JavascriptInterface
	@SuppressLint("NewApi")
	public String getVariableByExecutingMethod(final WCWebView webView, final String method, final Handler resultHandler) {
		final String eventId = generateEventId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					
					WCJavascriptTask task = new WCJavascriptTask(webView, "javascript:window.WCJavascriptInterface.waitForVariableByExecutingMethod('" + eventId + "', " + method + "())", eventId);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						task.execute();
					}
	
					task.get();
					
					Message resultMessage = new Message();
					resultMessage.obj = _eventVariables.get(eventId);
					if (resultHandler != null) {
						resultHandler.sendMessage(resultMessage);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}).start();
		return null;
	}
	
	@JavascriptInterface
	public void waitForVariableByExecutingMethod(String eventId, String value) {
		_eventVariables.put(eventId, value);
		WCEventHandler.getEventHandler(eventId).resultReceived();
	}
	
	/**
	 * The script sends back the result of a typeof comparison, so the reply says whether the name
	 * refers to a function; this task uses plain execute() rather than the thread pool.
	 */
	@JavascriptInterface
	public String hasJavascriptFunction(final WCWebView webView, final String function, final Handler resultHandler) {
		final String eventId = generateEventId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					
					WCJavascriptTask task = new WCJavascriptTask(webView, "javascript:window.WCJavascriptInterface.waitForHasJavascriptFunction('" + eventId + "', typeof " + function + " == 'function')", eventId);
					task.execute();
					task.get();
					Message resultMessage = new Message();
					resultMessage.obj = _eventVariables.get(eventId);
					if (resultHandler != null) {
						resultHandler.sendMessage(resultMessage);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}).start();
		return null;
	}
	
	@JavascriptInterface
	public void waitForHasJavascriptFunction(String eventId, String value) {
		_eventVariables.put(eventId, value);
		WCEventHandler.getEventHandler(eventId).resultReceived();
	}
		
	public int getClientWidth() {
		return _clientWidth;
	}

	public int getScrollWidth() {
		return _scrollWidth;
	}
	
	public int getOffsetHeight() {
		return _offsetHeight;
	}
	
	/**
	 * Joins the prefix, a random integer rounded from 0 to 9999 and the current time in
	 * milliseconds, with no separator between them.
	 */
	private String generateEventId() {
		return "WebCoreEvent" + Math.round(Math.random() * 9999) + Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Runs the delegate on the calling bridge thread and ignores its return value.
	 */
	@JavascriptInterface
	public void handleScheme(final String url) {
		webView.getDelegate().shouldOverrideUrlLoading(webView, url);
	}
	
	/**
	 * Posts to the UI thread and loads the URL itself only when the delegate returns false.
	 */
	@JavascriptInterface
	public void setLocation(final String url) {
		ContextUtils.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!webView.getDelegate().shouldOverrideUrlLoading(webView, url)) {
					webView.loadUrl(url);
				}
			}
		});
	}

}
