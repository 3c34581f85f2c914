/*
 * Reduces a touch stream on one view to active and inactive callbacks. Down, and any move inside
 * the view, report active. Up reports inactive and not cancelled. A move outside the bounds, or a
 * cancel, reports inactive and cancelled, and events are then dropped until the next down.
 */
package com.quarofen.core.touch.view;

import android.view.MotionEvent;
import android.view.View;

public class TouchingStateListener implements View.OnTouchListener { 
	
	private TouchingStateChangeListener _changeListener;
	private boolean _cancelled;

	public TouchingStateListener(TouchingStateChangeListener changeListener) {
		_changeListener = changeListener;
	} 
	
	@Override
	public boolean onTouch(View view, MotionEvent event) { 
		// once cancelled, events are ignored until the next ACTION_DOWN
		if (_cancelled) {
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				return false;
			}
			_cancelled = false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_changeListener.onActive(view);
			break;

		case MotionEvent.ACTION_UP:
			_changeListener.onInactive(view, false);
			break;

		// Each move inside the bounds calls onActive again, so the listener must tolerate repeated
		// calls.
		case MotionEvent.ACTION_MOVE:
			if (isInsideViewBounds(view, event)) {
				_changeListener.onActive(view);
			}
			else {
				_changeListener.onInactive(view, true); 
				// Latches so the rest of this gesture is dropped.
				_cancelled = true;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			_changeListener.onInactive(view, true); 
			_cancelled = true;
			break;

		default:
		}

		// Returning true on ACTION_DOWN makes the view receive the rest of the gesture; events
		// dropped after a cancel return false.
		return true; 
	}

	/**
	 * Uses view-local coordinates with strict bounds. Example: for width 100, x of 0 or 100 counts
	 * as outside.
	 */
	private static boolean isInsideViewBounds(View view, MotionEvent event) {
		return event.getX() > 0
				&& event.getX() < view.getWidth()
				&& event.getY() > 0
				&& event.getY() < view.getHeight();
	}


	public interface TouchingStateChangeListener { 

		public void onActive(View view); 

		/**
		 * cancelled is true when the finger left the view or the system cancelled the gesture, and
		 * false on a normal lift.
		 */
		public void onInactive(View view, boolean cancelled); 
	}
}
