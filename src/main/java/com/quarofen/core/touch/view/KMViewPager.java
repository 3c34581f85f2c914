/*
 * Adds a switch to a ViewPager that turns off swiping by hand. When the switch is off, touch
 * events are neither intercepted nor consumed, so children still receive them.
 */
package com.quarofen.core.touch.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class KMViewPager extends ViewPager 
{
	/**
	 * True by default, so the pager swipes normally until it is turned off.
	 */
	private boolean _manualPaging = true;
	
    public KMViewPager(Context context) 
    {
        super(context);
    }

    public KMViewPager(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void setManualPaging(boolean manualPaging)
    {
    	_manualPaging = manualPaging;
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    { 
        return _manualPaging && super.onTouchEvent(event);
    }
    
    @Override 
    public boolean onInterceptTouchEvent(MotionEvent event) 
    { 
        return _manualPaging && super.onInterceptTouchEvent(event); 
    }
}
