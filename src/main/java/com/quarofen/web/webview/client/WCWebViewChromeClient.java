/*
 * Handles WebView chrome events for a WCWebView. JavaScript alerts become native dialogs, custom
 * views such as fullscreen video go into a black container on the root layout, and file inputs
 * start a system chooser. While a custom view is shown, this client is registered as back-button
 * interceptor so that back hides it. onHideCustomView undoes the show steps and clears the shared
 * fields.
 */
package com.quarofen.web.webview.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.OnBackButtonInterceptor;
import com.quarofen.core.touch.utils.ViewUtils;
import com.quarofen.web.webview.WCWebView;

public class WCWebViewChromeClient extends WebChromeClient implements OnBackButtonInterceptor {

	static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
	/**
	 * Non-null exactly while a custom view is attached, so show and hide use it as their state
	 * flag.
	 */
	private RelativeLayout _customViewContainer;
	private CustomViewCallback _customViewCallback;
	private WCWebView _webView;

	public WCWebViewChromeClient(final WCWebView p_webView) {
		_webView = p_webView;
	}

	@Override
	public boolean onJsAlert(final WebView p_view, final String p_url, final String p_message, final JsResult p_result) {
		// The dialog cannot be cancelled, so OK is the only way out; it confirms the result and
		// lets the page script resume. Returning true keeps WebView from showing its own alert.
		super.onJsAlert(p_view, p_url, p_message, p_result);
		// A null message is shown as "undefined".
		final String message = p_message == null ? "undefined" : p_message;

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
		dialogBuilder.setTitle(AppUtils.getApplicationName());
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface p_dialog, final int p_which) {
				p_result.confirm();
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();

		return true;
	}

	@Override
	public void onProgressChanged(final WebView p_view, final int p_newProgress) {
		super.onProgressChanged(p_view, p_newProgress);
	}

	@Override
	public void onShowCustomView(final View p_view, final CustomViewCallback p_callback) {
		_webView.pause(false);
		// Only one custom view at a time: a second request is refused at once through its own
		// callback.
		if (_customViewContainer != null) {
			p_callback.onCustomViewHidden();
		} else {
			_customViewCallback = p_callback;

			final ViewGroup rootLayout = (ViewGroup) ContextUtils.getInstance().getRootViewGroup();
			ViewUtils.hideChildren(rootLayout);
			// Without a root layout the callback is kept but no container is made, so a later show
			// request can still be accepted and hide does nothing.
			if (rootLayout != null) {
				_customViewContainer = new RelativeLayout(ContextUtils.getInstance().getCurrentActivityContext());
				_customViewContainer.setBackgroundColor(Color.BLACK);
				rootLayout.addView(_customViewContainer);

				_customViewContainer.addView(p_view, COVER_SCREEN_GRAVITY_CENTER);
				// The interceptor is registered last, only once the view is on screen.
				ContextUtils.getInstance().addOnBackButtonInterceptor(this);
			}
		}
	}

	@Override
	public void onHideCustomView() {
		if (_customViewContainer != null) {
			// Teardown reverses the show steps, and the callback hears of the hide only after the
			// container is gone.
			ContextUtils.getInstance().removeBackButtonInterceptor(this);

			final ViewGroup rootLayout = (ViewGroup) ContextUtils.getInstance().getRootViewGroup();
			ViewUtils.showChildren(rootLayout);
			rootLayout.removeView(_customViewContainer);
			_customViewContainer = null;
			_customViewCallback.onCustomViewHidden();
			_customViewCallback = null;
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// The hardware layer is set before WebView gets its video views.
		_webView.setLayerTypeHardware();
		return super.getVideoLoadingProgressView();
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		_webView.setLayerTypeHardware();
		return super.getDefaultVideoPoster();
	}

	public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType) {
		// The current activity must be a KMActivity: it keeps the callback and gets the chooser
		// result under WEB_FILECHOOSER_RESULTCODE.
		final KMActivity currentActivity = (KMActivity)ContextUtils.getInstance().getCurrentActivity(); 
		currentActivity.setLastFileChooserCallback(uploadMsg);
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(acceptType);
		ContextUtils.getInstance().getCurrentActivity().startActivityForResult(Intent.createChooser(i,"") ,KMActivity.WEB_FILECHOOSER_RESULTCODE);
	}

	public void openFileChooser(final ValueCallback<Uri> uploadMsg) {
		// The other overloads funnel here: no accept type becomes "", and the capture hint is
		// ignored.
		openFileChooser(uploadMsg, "");
	}
	
	public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType, final String capture) {
		openFileChooser(uploadMsg, acceptType);
	}
	
	// OnBackButtonInterceptor implementation
	@Override
	public boolean respondsToBackButton() {
		// Always claims the back press while registered, which is only while a custom view is
		// shown.
		return true;
	}

	@Override
	public boolean onBackButtonPressed(){
		onHideCustomView();
		return false;
	}

}
