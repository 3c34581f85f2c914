/*
 * A ViewPager whose paging by touch can be switched on and off, and which stretches each page to
 * the pager's full size. Touch interception and touch handling pass to the base pager only while
 * drag is enabled, and interception also needs at least two children. Otherwise, or if the base
 * pager throws, events are reported as not handled. It also holds a view controller for the layout
 * interface.
 */
package com.quarofen.stackpile.controller.page.element;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewLayoutInterface;

import java.lang.ref.WeakReference;

public class SPViewPager extends ViewPager implements KMViewLayoutInterface {

	/**
	 * Held weakly, so the pager does not keep its controller alive.
	 */
	private WeakReference<KMViewController>	_viewController;
	/**
	 * Defaults to false, so the pager does not page by touch until setDragEnabled(true) is called.
	 */
	private boolean							_dragEnabled;

	public SPViewPager(Context context) {
		super(context);
	}

	public SPViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean gestureHandled = false;
		try {
			/**
			 * Intercept only when dragging is enabled and the pager has more than one child.
			 */
			if (_dragEnabled && getChildCount() > 1) {
				gestureHandled = super.onInterceptTouchEvent(event);
			}
		} catch (Exception e) {
		}
		return gestureHandled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean gestureHandled = false;

		try {
			if (_dragEnabled) {
				gestureHandled = super.onTouchEvent(event);
			}
		} catch (Exception e) {
		}

		return gestureHandled;
	}

	public boolean isDragEnabled() {
		return _dragEnabled;
	}

	public void setDragEnabled(boolean dragEnabled) {
		_dragEnabled = dragEnabled;
	}

	@Override
	public KMViewController getViewController() {
		return _viewController.get();
	}

	@Override
	public void setViewController(KMViewController viewController) {
		_viewController = new WeakReference<KMViewController>(viewController);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		final int count = getChildCount();

		final int height = b - t;
		final int width = r - l;
		// Each visible page keeps the left set by the base layout but takes the pager's full width
		// and height, with its top at the top padding. Example: a 1080x1920 pager places a page at
		// left 2160 over 2160..3240.
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(child.getLeft(), getPaddingTop(), child.getLeft() + width, getPaddingTop() + height);
			}
		}
	}
}
