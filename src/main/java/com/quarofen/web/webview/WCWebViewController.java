/*
 * Owns one WCWebView that fills the controller's root view and forwards load, delegate and
 * over-scroll calls to it. The resize methods ask the page for its content bounds, and on the UI
 * thread they apply them to both the root view and the web view. When the bounds are missing or
 * zero, they retry every second. destroy tears the web view down on the UI thread and sets
 * _webView to null, which the resize path checks so that it stops.
 */
package com.quarofen.web.webview;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewFrame;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

public class WCWebViewController extends KMViewController {

	private WCWebView _webView;
	
	public WCWebViewController() {
		this(false);
	}
	
	/**
	 * With fullWidth the root width becomes the display width in pixels; the height stays
	 * MATCH_PARENT either way.
	 */
	public WCWebViewController(boolean fullWidth) {
		super(ContextUtils.getInstance().getMainActivityContext());
		
		KMViewLayout.LayoutParams params = new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT);
		if (fullWidth) {
			params.width = DisplayUtils.getDisplayMetrics().widthPixels;
		}
		getView().setLayoutParams(params);
		
		_webView = new WCWebView();
		_webView.setViewController(this);
		_webView.setLayoutParams(new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT));
		_webView.setBackgroundColor(Color.WHITE);
		getView().addView(_webView);
	}

	public WCWebViewController(KMViewFrame viewFrame) {
		super(ContextUtils.getInstance().getMainActivityContext());
		
		// The frame's width and height are used directly as the layout size.
		KMViewLayout.LayoutParams params = new KMViewLayout.LayoutParams(viewFrame.getWidth(), viewFrame.getHeight());
		getView().setLayoutParams(params);
		
		_webView = new WCWebView();
		_webView.setViewController(this);
		_webView.setLayoutParams(new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT));
		_webView.setBackgroundColor(Color.WHITE);
		getView().addView(_webView);
	}

	public void resizeToWebViewContentBounds(final Runnable afterResize) {
		this.resizeToWebViewContentBounds(afterResize, true, true);
	}
	
	public void resizeHeightToWebViewContentBounds(final Runnable afterResize) {
		this.resizeToWebViewContentBounds(afterResize, false, true);
	}
	
	public void resizeWidthToWebViewContentBounds(final Runnable afterResize) {
		this.resizeToWebViewContentBounds(afterResize, true, false);
	}
	
	/**
	 * Returns at once; afterResize runs on the UI thread and only after a sizing has been applied,
	 * and lookups repeat until they succeed or the controller is destroyed.
	 */
	public void resizeToWebViewContentBounds(final Runnable afterResize, final boolean resizeWidth, final boolean resizeHeight) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The controller may have been destroyed before this lookup or its retry starts
				final WCWebView webView = _webView;
				if (webView == null) {
					return;
				}
				webView.getContentBounds(new CompletionHandler<Rect>() {
					@Override
					public void onCompletion(final Rect contentBounds, final Exception exception) {
						ContextUtils.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Nothing is left to resize once the controller is destroyed
								if (_webView == null) {
									return;
								}
								// A failed lookup is retried like content not laid out yet
								boolean sizingFailed = exception != null || contentBounds == null;
								
								final KMViewLayout.LayoutParams viewParams = (KMViewLayout.LayoutParams) getView().getLayoutParams();
								final KMViewLayout.LayoutParams webViewParams = (KMViewLayout.LayoutParams) _webView.getLayoutParams();
								// Only the requested dimensions are checked, so a height-only
								// resize with width 0 and height 600 still succeeds; the page
								// bounds are converted from dip through DisplayUtils.dipToPixels.
								if (resizeWidth && contentBounds != null) {
									if (contentBounds.width() == 0) {
										sizingFailed = true;
									}
									viewParams.width = DisplayUtils.dipToPixels(contentBounds.width());
									webViewParams.width = DisplayUtils.dipToPixels(contentBounds.width());
								}
								if (resizeHeight && contentBounds != null) {
									if (contentBounds.height() == 0) {
										sizingFailed = true;
									}
									viewParams.height = DisplayUtils.dipToPixels(contentBounds.height());
									webViewParams.height = DisplayUtils.dipToPixels(contentBounds.height());
								}

								if (sizingFailed) {
									// Content not laid out yet; retry after a short delay
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												// Sleeps one second and then reruns the whole
												// method, so each retry gets a new thread and a new
												// lookup; the finally block retries even if the
												// sleep is interrupted.
												Thread.sleep(1000);
											} catch ( Exception exception) {
												exception.printStackTrace();
											} finally {
												resizeToWebViewContentBounds(
														afterResize,
														resizeWidth,
														resizeHeight);
											}
										}
									}).start();
								} else {
									getView().setLayoutParams(viewParams);
									_webView.setLayoutParams(webViewParams);
									afterResize.run();
								}
							}
						});
					}
				});
			}
		}).start();		
	}
	
	@Deprecated
	public void loadFile(String filename) {
		_webView.loadFile(filename);
	}
	
	public void loadUrl(String url) {
		_webView.loadUrl(url);
	}
	
	public void loadData(String data) {
		// Loads the string as HTML encoded in UTF-8.
		_webView.loadData(data, "text/html", "UTF-8");
	}
	
	public void loadRequest(WCURLRequest urlRequest) {
		// A null request is ignored.
		if (urlRequest != null) {
			loadUrl(urlRequest.getUri().toString());
		}
	}
	
	public WCWebView getWebView() {
		return _webView;
	}
	
	public void setDelegate(WCWebViewDelegateInterface delegate) {
		_webView.setDelegate(delegate);
	}

	@SuppressLint("NewApi")
	public void setOverScrollMode(int overScrollMode) {
		// On releases before Gingerbread the call is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			_webView.setOverScrollMode(overScrollMode);
	}

	@Override
	public void destroy() {
		// Teardown is posted to the UI thread, and the null check turns repeated calls into
		// no-ops; setting _webView to null afterwards makes pending resize callbacks return early.
		ContextUtils.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView != null) {
					WCWebViewController.super.destroy();
					_webView.removeAllViews();
					_webView.destroy();
					_webView = null;
				}
			}
		});
	}
	
}
