/*
 * Activity that shows the URL given in the launching intent in an in-app web view with zoom and
 * scroll bars. The action bar shows a custom layout whose title follows each loaded page. Back
 * walks the web history before leaving, and two handlers close the browser or hand the current URL
 * to another app. finish destroys the web view controller before the activity ends.
 */
package com.quarofen.web.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.web.R;
import com.quarofen.web.webview.WCWebViewController;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

public class InAppWebBrowserActivity extends ActionBarActivity implements WCWebViewDelegateInterface {
	
	private WCWebViewController _webViewController;
	private String _request;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.in_app_browser);
		
		// The intent must carry extras with a "URL" string; with no extras, getExtras returns null
		// and this line throws.
		_request = this.getIntent().getExtras().getString("URL");
		
		_webViewController = new WCWebViewController();
		_webViewController.setDelegate(this);
		_webViewController.loadUrl(_request);
		_webViewController.getWebView().setVerticalScrollBarEnabled(true);
		_webViewController.getWebView().setHorizontalScrollBarEnabled(true);
		
		// Zoom, overview mode and a wide viewport let pages laid out for desktop fit the screen
		// and be zoomed.
		_webViewController.getWebView().getSettings().setSupportZoom(true);
		_webViewController.getWebView().getSettings().setBuiltInZoomControls(true);
		_webViewController.getWebView().getSettings().setLoadWithOverviewMode(true);
		_webViewController.getWebView().getSettings().setUseWideViewPort(true);
		
		_webViewController.loadUrl(_request);
		
		// The in_app_browser layout must contain a KMViewLayout with id rootLayout to host the web
		// view.
		KMViewLayout rootLayout = (KMViewLayout) this.findViewById(R.id.rootLayout);
		
		rootLayout.addView(_webViewController.getView());
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
        final ActionBar actionBar = this.getSupportActionBar();
		
		// Home and the standard title are hidden so that only the custom view fills the action
		// bar.
		actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        
        actionBar.setDisplayShowHomeEnabled(false); 

        this.getSupportActionBar().setCustomView(R.layout.in_app_browser_menu);
        
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Action called when the user clicked on the close menu item.
	 * @param view
	 * 			Clicked item.
	 */
	public void closeWebBrowser(View view) {
		this.finish();
	}
	

	/**
	 * The public method with a View parameter matches the form of a click handler.
	 */
	public void openInOtherBrowser(View view) {
		
		try {
			
			// Obtain current URL in WebView.
			String currentInAppUrl = _webViewController.getWebView().getCurrentUrl();
			
			// Open Intent.
			Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW);
	 		
			// Any failure, such as no app able to handle the intent, is caught and ignored,
			// leaving the user in this browser.
			webBrowserIntent.setData(Uri.parse(currentInAppUrl));
	 		
	 		this.startActivity(webBrowserIntent);
		}
		catch (Exception ex) {
			
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back first navigates the page history, and the activity closes only when no earlier page
		// exists.
		if (_webViewController != null && _webViewController.getWebView().canGoBack()) {
			_webViewController.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		_request = null;
		// The controller is destroyed and nulled so the web view is released, and the null check
		// in onBackPressed then skips it.
		_webViewController.destroy();
		_webViewController = null;
		super.finish();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Returning false keeps every navigation inside this web view.
		return false;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
	}

	@Override
	public void onPageStartAsync(WebView view) { }

	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// Update the view's title.
		TextView titleView = (TextView) this.findViewById(R.id.in_app_browser_title);
		
		titleView.setText(view.getTitle());
	}

	@Override
	public void onPageFinishAsync(WebView view) { }
}
