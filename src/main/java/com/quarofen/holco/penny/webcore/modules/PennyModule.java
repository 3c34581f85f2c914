/*
 * Bridge module that lets a web page open a teaser or game screen, send the app to the background,
 * and save a downloaded image on the device. openTeaser and startGame start their activities from
 * the main activity with a slide-up transition. startGame first adds user query parameters to the
 * URL. saveImageToDevice starts an asynchronous download that carries the web view and the
 * JavaScript callback name. imageDownloadResponse reads both back and reports the outcome to that
 * callback as a string.
 */
package com.quarofen.holco.penny.webcore.modules;

import android.content.Intent;
import android.net.Uri;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.ImageUtils;
import com.quarofen.holco.penny.activity.PennyGameActivity;
import com.quarofen.holco.penny.activity.PennyTeaserActivity;
import com.quarofen.holco.pennycore.R;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import org.apache.commons.lang3.StringUtils;

public class PennyModule implements WebCoreModule {
	@Override
	public boolean allowMultipleInstances() {
	    return false;
	}

	/**
	 * The url and navigationBar values reach PennyTeaserActivity as the intent extras "url" and
	 * "navigationBar".
	 */
	public void openTeaser(String url, boolean navigationBar, WCWebView webView){
		Intent modalViewControllerIntent = new Intent(ContextUtils.getInstance().getApplicationContext(), PennyTeaserActivity.class);
	    modalViewControllerIntent.putExtra("url", url);
	    modalViewControllerIntent.putExtra("navigationBar", navigationBar);
	    // NO_ANIMATION suppresses the default transition, so the slide animations set after
	    // startActivity are the ones shown.
	    modalViewControllerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    modalViewControllerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    ContextUtils.getInstance().getMainActivity().startActivity(modalViewControllerIntent);
	    // overridePendingTransition only takes effect right after startActivity. Here the new
	    // screen slides in from the bottom and the old one slides out at the top.
	    ContextUtils.getInstance().getMainActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
	}
	
	public void closeTeaser(WCWebView webView){
		// Builds the app's own launch intent from its package name. REORDER_TO_FRONT brings an
		// existing instance of that activity forward instead of creating a new one.
		Intent i = ContextUtils.getInstance().getApplicationContext().getPackageManager().getLaunchIntentForPackage(ContextUtils.getInstance().getApplicationContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ContextUtils.getInstance().getCurrentActivity().startActivity(i);
		// Once the launch activity is in front, the whole task moves to the background, so the
		// teaser is left by hiding the app rather than by finishing an activity.
		ContextUtils.getInstance().getCurrentActivity().moveTaskToBack(true);
	}
	
	public void startGame(String url, String title, String userId, String playerName) {
		Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        // A parameter is appended only when both userId and playerName are non-blank. For example,
        // "a/b?x=1" with "7" and "Ann" becomes "a/b?x=1&uid=7&playerName=Ann". With a blank name
        // the URL is rebuilt unchanged.
        if (StringUtils.isNotBlank(userId) && StringUtils.isNotBlank(playerName)) {
			urlBuilder.appendQueryParameter("uid", userId);
			urlBuilder.appendQueryParameter("playerName", playerName);
        }
        url = urlBuilder.build().toString();
        
		// Same launch setup as openTeaser, but for PennyGameActivity with the "title" and "url"
		// extras.
		Intent modalViewControllerIntent = new Intent(ContextUtils.getInstance().getApplicationContext(), PennyGameActivity.class);
	    modalViewControllerIntent.putExtra("title", title);
	    modalViewControllerIntent.putExtra("url", url);
	    modalViewControllerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    modalViewControllerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    ContextUtils.getInstance().getMainActivity().startActivity(modalViewControllerIntent);
	    ContextUtils.getInstance().getMainActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
	}
	
	public void saveImageToDevice(String callbackJSString, String path, WCWebView webView){
		try {
			// Only spaces are escaped before the request is built. For example, "img/my pic.png"
			// becomes "img/my%20pic.png".
			path = StringUtils.replace(path, " ", "%20");
			WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), path);
	        // The response handler receives only the request, so the web view and the callback
	        // name travel on it.
	        request.setObject("webView", webView);
	        request.setObject("callback", callbackJSString);
	        request.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
				@Override
				public void response(WCURLRequest request, WCURLResponse response, byte[] data, Exception exception) {
					PennyModule.this.imageDownloadResponse(request, response, data, exception);
				}
			});
		} catch (Exception e) {
			// A failure while building or starting the request reports "false" at once, and no
			// response follows.
			webView.call(callbackJSString, "false");
		}
	}
	
	/**
	 * Saves only when data arrived and no exception was given; otherwise the callback gets "false".
	 */
	public void imageDownloadResponse(WCURLRequest request, WCURLResponse response, byte[] data, Exception exception){
		// Reads back the objects stored by saveImageToDevice. They are final so the completion
		// handler below can capture them.
		final WCWebView webView = (WCWebView)request.getObject("webView");
		final String callback = (String)request.getObject("callback");
		
		if(data != null && exception == null){
			try {
				 // Saves under the name "Penny". The callback later receives the handler's result
				 // as text, for example "true".
				 ImageUtils.saveImageDataToLibrary(data, "Penny", new CompletionHandler<Boolean>() {
					@Override
					public void onCompletion(Boolean result, Exception exception) {
						webView.call(callback, String.valueOf(result));
					}
					
				});
			} catch (Exception e) {
				// A synchronous throw from the save call is also reported as "false".
				webView.call(callback, "false");
			}
		} else {
			webView.call(callback, "false");
		}
	}
}
