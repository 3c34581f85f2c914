/*
 * Shows a web page in a draggable pop-up over a dimmed, full-size overlay. The overlay and web
 * view controller are built once, on the first attach to a window. Each finished page load resizes
 * the pop-up to its content, clamps it to the display, centres it and narrows the drag bounds to
 * match. A tap released on the overlay removes the pop-up, and any detachment from the window
 * notifies the delegate.
 */
package com.quarofen.stackpile.tab.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quarofen.core.touch.TouchMover;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewFrame;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.web.webview.WCWebViewController;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

/**
 * 
 * StackPilePopupViewController manage an popup containing a web view.
 * 
 */
public class StackPilePopupViewController extends KMViewController implements WCWebViewDelegateInterface {
	
	/**
	 * Null until the first onAttachedToWindow, so resizeToContentBounds must not run before the
	 * view has been attached.
	 */
	private WCWebViewController _popupController;
	
	private StackPilePopupViewControllerInterface _delegate;
	private String _url;
	
	private RelativeLayout _overlayView;
	
	/**
	 * Drag handler for the pop-up view; its min and max points bound where the pop-up can be
	 * moved.
	 */
	private TouchMover _popupTouchMover;
	
	/**
	 * Initialize the pop-up controller.
	 * @param context Context.
	 * @param url Internal URL to be loaded.
	 */
	public StackPilePopupViewController(Context context, String url) {
		super(context);
		
		this._url =	url;
		
		this.getView().setClickable(true);
		
		this._popupTouchMover = new TouchMover();
		this._popupTouchMover.setMinPoint(new Point(0, 0));
		// The pop-up size is unknown here, so the whole display is used as the bound until the
		// resize callback replaces it.
		this._popupTouchMover.setMaxPoint(new Point(DisplayUtils.getDisplayWidth(), DisplayUtils.getDisplayHeight()));
	}
	
	public Object getDelegate() {
		return _delegate;
	}

	public void setDelegate(StackPilePopupViewControllerInterface delegate) {
		this._delegate = delegate;
	}

	/**
	 * <p>Resize the pop-up to the web view content bounds.</p>
	 * <p>If pop-up width or height is larger than the display, it is clamped to the display size, then the pop-up is centered.</p> 
	 */
	public void resizeToContentBounds() {
		
		// The callback runs after the web view has been sized to its content, and each dimension
		// is clamped to the display on its own.
		this._popupController.resizeToWebViewContentBounds(new Runnable() {
			@Override
			public void run() {
				
				// Resize pop-up to fit device display.
				if (StackPilePopupViewController.this._popupController.getView().getWidth() > DisplayUtils.getDisplayWidth()) {
					
					KMViewLayout.LayoutParams layoutParams = (KMViewLayout.LayoutParams)StackPilePopupViewController.this._popupController.getView().getLayoutParams();
					
					layoutParams.width = DisplayUtils.getDisplayWidth();
					
					StackPilePopupViewController.this._popupController.getView().setLayoutParams(layoutParams);
				}
				
				if (StackPilePopupViewController.this._popupController.getView().getHeight() > DisplayUtils.getDisplayHeight()) {
					
					KMViewLayout.LayoutParams layoutParams = (KMViewLayout.LayoutParams)StackPilePopupViewController.this._popupController.getView().getLayoutParams();
					
					layoutParams.height = DisplayUtils.getDisplayHeight();
					
					StackPilePopupViewController.this._popupController.getView().setLayoutParams(layoutParams);
				}
				
				KMViewLayout.LayoutParams newlayoutParams = (KMViewLayout.LayoutParams)StackPilePopupViewController.this._popupController.getView().getLayoutParams();
				
				// Worked example: on a 1080-wide display an 800-wide pop-up gets a left margin of
				// (1080 - 800) / 2 = 140, and a pop-up clamped to the display width gets 0.
				newlayoutParams.leftMargin = (DisplayUtils.getDisplayWidth() - newlayoutParams.width) / 2;
				newlayoutParams.topMargin = (DisplayUtils.getDisplayHeight() - newlayoutParams.height) / 2;
				
				// The max point is the container size minus the pop-up size, so a drag keeps the
				// pop-up inside: a 1080x1920 container with an 800x600 pop-up gives (280, 1320).
				StackPilePopupViewController.this._popupTouchMover.setMaxPoint(new Point(StackPilePopupViewController.this.getView().getWidth() - StackPilePopupViewController.this._popupController.getView().getWidth(), StackPilePopupViewController.this.getView().getHeight() - StackPilePopupViewController.this._popupController.getView().getHeight()));
			}
		});
	}
	
	/**
	 * Builds the dimmed overlay and the pop-up web view the first time the view is attached.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Guards against a second attach adding duplicate overlay and web views.
		if (this._overlayView == null && this._popupController == null) {
			
			this._overlayView = new RelativeLayout(ContextUtils.getInstance().getApplicationContext());
			
			this._overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			this._overlayView.setBackgroundColor(Color.BLACK);

			this._overlayView.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Only the release removes the pop-up, while returning true consumes every
					// event, so touches never reach the views underneath.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						StackPilePopupViewController.this.removeFromParent();
					}
					
					return true;
				}
			});
			
			// setAlpha exists only from Honeycomb; on older versions the overlay stays opaque
			// black.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this._overlayView.setAlpha((float) 0.6);
			}
			
			// The overlay is added before the pop-up so the pop-up is drawn above it and gets
			// touches first.
			this.getView().addView(this._overlayView);
			
			// WebViewController.
			{
				this._popupController = new WCWebViewController(new KMViewFrame(0, 0, 0, 1));
				this._popupController.loadUrl(this._url);
				// Registering this controller as delegate lets onPageFinished trigger the resize.
				this._popupController.setDelegate(this);
				
				this._popupController.getWebView().setBackgroundColor(Color.TRANSPARENT);
				this._popupController.getView().setOnTouchListener(this._popupTouchMover);
				
				this.getView().addView(this._popupController.getView());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.quarofen.core.touch.view.KMViewController#onDetachedFromWindow()
	 */
	@Override
	public void onDetachedFromWindow() {
		// Fires on any detachment, whether it comes from the overlay tap or from other removal.
		if (this._delegate != null) {
			this._delegate.stackPilePopupViewControllerWasRemoved();
		}
	}

	public WCWebViewController getPopUpWebViewController() {
		return _popupController;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// False lets the web view load every URL itself.
		return false;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return false;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// Every finished load, including later navigation, resizes and recentres the pop-up.
		this.resizeToContentBounds();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) { }

	@Override
	public void onPageStartAsync(WebView view) { }


	@Override
	public void onPageFinishAsync(WebView view) { }
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
}
