/*
 * Creates a KMViewLayout and wires it to the controller, so the layout reports attach, detach and
 * layout events back here and asks this controller whether to take touches. The layout keeps only
 * a weak reference to the controller, while the controller holds the layout strongly until
 * destroy() clears it. The empty callbacks and the onTouch that returns false are default hooks
 * for subclasses to override.
 */
package com.quarofen.core.touch.view;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.quarofen.core.touch.utils.DisplayUtils;

public class KMViewController implements KMViewLayout.KMViewLayoutNotifierInterface, View.OnTouchListener {

	/**
	 * The layout owned by this controller; it becomes null after destroy(), so getView() then
	 * returns null.
	 */
	private KMViewLayout _view;

	public KMViewController(Context context) {
		this(context, new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.FILL_PARENT, KMViewLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * The wiring order does not matter, but all four calls are needed: each registers this
	 * controller in a different slot of the layout.
	 */
	public KMViewController(Context context, KMViewLayout.LayoutParams layoutParams) {
		_view = new KMViewLayout(context);
		_view.setViewController(this);
		// KMViewLayout stores this listener and calls it from onInterceptTouchEvent; while onTouch
		// returns false, the children keep every gesture.
		_view.setOnTouchListener(this);
		_view.setLayoutParams(layoutParams);
		_view.setNotifiable(this);
	}
	
	public KMViewLayout getView() {
		return _view;
	}
	
	public void removeFromParent() {
		if (_view != null && _view.getParent() != null) {
			((ViewGroup)_view.getParent()).removeView(_view);
		}
	}

	public void startAnimation(Animation animation) {
		_view.startAnimation(animation);
	}

	// point is in screen coordinates; the status bar height is excluded from the view's top
	public boolean isPointInsideView(Point point) {
		boolean inside = false;
		if (point != null) {
			int locationOnScreen[] = new int[2];  
			_view.getLocationOnScreen(locationOnScreen);
			int left = locationOnScreen[0];
			int top = locationOnScreen[1];
			top -= DisplayUtils.getStatusBarHeight(); 
			// Edges are excluded. Example: the view is at screen y 100, the status bar is 25 and
			// the height is 200, so top is 75 and y must lie strictly between 75 and 275.
			inside = point.x > left && point.x < left + _view.getWidth() &&  point.y > top && point.y < top + _view.getHeight();
		}
		return inside;
	}

	@Override
	public void onAttachedToWindow() {

	}

	@Override
	public void onDetachedFromWindow() {

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	/**
	 * Removes the children, detaches the view from its parent and drops the reference; any later
	 * call that uses _view needs a controller that has not been destroyed.
	 */
	public void destroy() {
		if (_view != null) {
			_view.removeAllViews();
			
			if (_view.getParent() != null) {
				((ViewGroup)_view.getParent()).removeView(_view);
			}
		}
		
		_view = null;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

	}
}
