package com.quarofen.web.dragtorefresh;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.web.webview.WCWebView;

public class WCDragToRefreshView extends KMViewLayout {

	public WCDragToRefreshView(Context context) {
		super(context);
	}

	public void showAction() {
		// Override this method to display action text or graphic.
	}
	
	public void showRelease() {
		// Override this method to display release text or graphic.
	}
	
	public void showLoading() {
		// Override this method to display loading indicator.
	}
	
	public void startAnimation() {
		// Override this method to start animation for loading.
	}
	
	public void stopAnimation() {
		// Override this method to stop animation for loading.
	}

	public void setDate() {
		// Override this method to set date.
	}
	
	public void touchesBegan(WCWebView webView, MotionEvent event) {
		LayoutParams webViewParams = (LayoutParams) webView.getLayoutParams();
		LayoutParams dragToRefreshParams = (LayoutParams) this.getLayoutParams();
		dragToRefreshParams.topMargin = 0;
		this.setLayoutParams(dragToRefreshParams);
	}
	
	public void touchesMoved(WCWebView webView, MotionEvent event) {
		LayoutParams webViewParams = (LayoutParams) webView.getLayoutParams();
		LayoutParams dragToRefreshParams = (LayoutParams) this.getLayoutParams();
	}
	
	public void touchesEnded(WCWebView webView, MotionEvent event) {
		webView.asyncRefresh();
	}

	public void touchesCancelled(WCWebView webView, MotionEvent event) {
		
	}

	public void asyncRefreshDone(WCWebView webView, 
			WCURLRequest asyncRequest, 
			WCURLResponse asyncResponse, 
			byte[] asyncData,
			Exception exception) {
		
	}

	public void asyncRefreshCancelled(WCWebView webView) {
		
	}
	
	public void setCustomAlpha(final float alpha) {
		ContextUtils.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
				alphaAnimation.setDuration(0);
				alphaAnimation.setFillAfter(true);
				startAnimation(alphaAnimation);
				
				if (alpha <= 0.0f) {
					setVisibility(View.GONE);
				} else {
					setVisibility(View.VISIBLE);
				}
			}
		});
	}

}
