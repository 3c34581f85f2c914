/*
 * Lets the user drag a view by changing its left and top margins, with optional clamping to a
 * min/max box, per-axis locking, snapping to one edge on release, and overshoot that is pulled
 * back on release. onTouch records the finger's screen position on down and turns each later move
 * into a delta from the previous position, which it hands to moveLayout. On up or cancel it calls
 * moveLayout once more with a zero delta and the ending flag set. moveLayout adds the delta to the
 * margins and passes them through checkPointX and checkPointY, which read the bounds, the sticky
 * flags and the last delta. The view's layout params must be MarginLayoutParams, and bounds apply
 * only once both the min and max points are set.
 */
package com.quarofen.core.touch;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TouchMover implements View.OnTouchListener
{
	/**
	 * Last raw screen position seen, so each move's delta is measured from the previous event, not
	 * from where the touch began.
	 */
	private Point _movePoint;
	/**
	 * Set on down and cleared on up or cancel; it only marks a drag in progress, and its
	 * coordinates are never read.
	 */
	private Point _startPoint;
	/**
	 * Bounds for leftMargin (x) and topMargin (y); clamping and snapping are skipped unless both
	 * min and max are set.
	 */
	private Point _minPoint;
	private Point _maxPoint;
	/**
	 * Delta of the most recent move event, reset to null on down; its sign picks the edge a sticky
	 * axis snaps to.
	 */
	private Point _lastDelta;
	
	/**
	 * A sticky axis snaps to its min or max on release instead of staying where it was dropped.
	 */
	private boolean _stickToX;
	private boolean _stickToY;
	/**
	 * A blocked axis keeps its margin unchanged whatever the finger does.
	 */
	private boolean _blockX;
	private boolean _blockY;
	/**
	 * With bounce back the axis may be dragged past its bounds and is clamped only on release.
	 */
	private boolean _bounceBackX;
	private boolean _bounceBackY;
	
	/**
	 * @return the _maxPoint
	 */
	public Point getMaxPoint() {
		return _maxPoint;
	}

	/**
	 * @param maxPoint the _maxPoint to set
	 */
	public void setMaxPoint(Point maxPoint) {
		this._maxPoint = maxPoint;
	}

	/**
	 * @return the _minPoint
	 */
	public Point getMinPoint() {
		return _minPoint;
	}

	/**
	 * @param minPoint the _minPoint to set
	 */
	public void setMinPoint(Point minPoint) {
		this._minPoint = minPoint;
	}

	/**
	 * @return the _blockY
	 */
	public boolean isBlockY()
	{
		return _blockY;
	}

	/**
	 * @param blockY the _blockY to set
	 */
	public void setBlockY(boolean blockY)
	{
		this._blockY = blockY;
	}

	/**
	 * @return the _blockX
	 */
	public boolean isBlockX()
	{
		return _blockX;
	}

	/**
	 * @param blockX the _blockX to set
	 */
	public void setBlockX(boolean blockX)
	{
		this._blockX = blockX;
	}

	/**
	 * @return the _stickToX
	 */
	public boolean isStickToX() 
	{
		return _stickToX;
	}

	/**
	 * @param stickToX the _stickToX to set
	 */
	public void setStickToX(boolean stickToX) 
	{
		this._stickToX = stickToX;
	}

	/**
	 * @return the _bounceBackX
	 */
	public boolean isBounceBackX()
	{
		return _bounceBackX;
	}

	/**
	 * @param bounceBackX the _bounceBackX to set
	 */
	public void setBounceBackX(boolean bounceBackX)
	{
		this._bounceBackX = bounceBackX;
	}

	/**
	 * @return the _bounceBackY
	 */
	public boolean isBounceBackY()
	{
		return _bounceBackY;
	}

	/**
	 * @param bounceBackY the _bounceBackY to set
	 */
	public void setBounceBackY(boolean bounceBackY)
	{
		this._bounceBackY = bounceBackY;
	}
	
	@Override
	public boolean onTouch(View touchingView, MotionEvent event) 
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				_startPoint = new Point((int)event.getX(), (int)event.getY());
				// Screen coordinates: the view itself moves under the finger while dragging
				_movePoint = new Point((int)event.getRawX(), (int)event.getRawY());
				_lastDelta = null;
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				
				// Only a gesture that began with a down on this listener is finished here; the
				// zero delta means the end step applies only clamping and snapping.
				if(touchingView.getParent() != null && _startPoint != null)
				{							
					moveLayout(touchingView, 0, 0, true, true);				
					_startPoint = null;
				}
				
				break;
			case MotionEvent.ACTION_MOVE:					
				
				if(_startPoint != null)
				{
					float deltaX;
					float deltaY;
					
					deltaX = event.getRawX() - _movePoint.x;
					deltaY = event.getRawY() - _movePoint.y;
					
					// Kept for the release step, where a sticky axis snaps toward the direction of
					// this last move; for example, a final x move of -3 snaps to min.x.
					_lastDelta = new Point((int)deltaX, (int)deltaY);
					_movePoint = new Point((int)event.getRawX(), (int)event.getRawY());
					
					moveLayout(touchingView, deltaX, deltaY, false, false);
				}			
				
				break;
		}	
		
		// Not consuming the event lets the view's own touch handling run as well.
		return false;
	}
	
	/**
	 * Clamps leftMargin into [min.x, max.x], and a sticky X snaps only when the margin is already
	 * inside; with min.x 0, max.x 200 and margin 120, a last delta.x of -3 gives 0, +3 gives 200,
	 * and 0 also picks the min.
	 */
	public ViewGroup.MarginLayoutParams checkPointX(ViewGroup.MarginLayoutParams viewLayoutParams)
	{
		if(_maxPoint != null && _minPoint != null)
		{
			if(viewLayoutParams.leftMargin > _maxPoint.x)
			{
				viewLayoutParams.leftMargin = _maxPoint.x;
			}
			else if(viewLayoutParams.leftMargin < _minPoint.x)
			{
				viewLayoutParams.leftMargin = _minPoint.x;
			}
			// A tap brings no delta, so the view stays where it is
			else if(_stickToX && _lastDelta != null)
			{
				if(_lastDelta.x <= 0)
				{								
					viewLayoutParams.leftMargin = _minPoint.x;
				}
				else
				{
					viewLayoutParams.leftMargin = _maxPoint.x;
				}
			}
		}
		
		return viewLayoutParams;
	}
	
	/**
	 * Same rules as checkPointX, applied to topMargin and the y fields of the bounds and last
	 * delta.
	 */
	public ViewGroup.MarginLayoutParams checkPointY(ViewGroup.MarginLayoutParams viewLayoutParams)
	{
		if(_maxPoint != null && _minPoint != null)
		{
			if(viewLayoutParams.topMargin > _maxPoint.y)
			{
				viewLayoutParams.topMargin = _maxPoint.y;
			}
			else if(viewLayoutParams.topMargin < _minPoint.y)
			{
				viewLayoutParams.topMargin = _minPoint.y;
			}
			else if(_stickToY)
			{
				if(_lastDelta.y <= 0)
				{								
					viewLayoutParams.topMargin = _minPoint.y;
				}
				else
				{
					viewLayoutParams.topMargin = _maxPoint.y;
				}
			}
		}
		
		return viewLayoutParams;
	}
	
	public void moveLayout(View view, float deltaX, float deltaY, boolean ending, boolean animated)
	{
		if(view.getParent() != null)
		{
			float moveX;
			float moveY;
			
			// While dragging, sticky axes move freely; snapping happens only when the gesture ends
			if(_stickToX && !ending)
			{
				// Clearing the flag makes the recursive call take the free-move branch below;
				// restoring it afterwards keeps the snap for release.
				_stickToX = false;
				moveLayout(view, deltaX, deltaY, false, false);
				_stickToX = true;
			}
			if(_stickToY && !ending)
			{
				_stickToY = false;
				moveLayout(view, deltaX, deltaY, false, false);
				_stickToY = true;
			}
			
			// Reached directly only when no axis is sticky or on release; during a sticky drag the
			// margins change only inside the recursive calls.
			if(!_stickToX && !_stickToY || ending)
			{
				ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			
				if(!_blockX)
				{
					// Margins are ints, so the fractional part of the sum is truncated toward
					// zero.
					moveX = viewLayoutParams.leftMargin + deltaX;
					viewLayoutParams.leftMargin = (int)moveX;
					
					// Clamp while dragging unless bounce back is on; with bounds 0..200, margin
					// 190 and delta 30, the margin becomes 200 without bounce back, or stays 220
					// until release brings it to 200 with it.
					if(!_bounceBackX || _bounceBackX && ending)
					{
						viewLayoutParams = checkPointX(viewLayoutParams);
					}					
				}			
				if(!_blockY)
				{
					moveY = viewLayoutParams.topMargin + deltaY;
					viewLayoutParams.topMargin = (int)moveY;
					
					if(!_bounceBackY || _bounceBackY && ending)
					{
						viewLayoutParams = checkPointY(viewLayoutParams);
					}
				}
				
				// Reassigning the params makes the view lay itself out again at the new margins.
				view.setLayoutParams(viewLayoutParams);
			}
		}
	}		
}
