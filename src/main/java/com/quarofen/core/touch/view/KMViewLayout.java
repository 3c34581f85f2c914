/*
 * Places each child at absolute offsets taken from its margins in KMViewLayout.LayoutParams, with
 * optional flags that centre the child or align it to a parent edge. onMeasure sizes the group to
 * the furthest child right and bottom edges, and onLayout turns each child's flags and margins
 * into bounds. The frame helpers translate between a KMViewFrame and those layout params. Attach,
 * detach and layout events are forwarded to one notifier, and touch interception asks one stored
 * listener first.
 */
package com.quarofen.core.touch.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;

@RemoteViews.RemoteView
public class KMViewLayout extends ViewGroup {

	/**
	 * Replaces View's own listener slot; it is consulted only in onInterceptTouchEvent.
	 */
	private OnTouchListener _onTouchListener;
	private KMViewLayoutNotifierInterface _notifiable;
	/**
	 * Weak, so the layout does not keep its controller alive; the controller holds the layout
	 * strongly.
	 */
	private WeakReference<KMViewController> _viewController;
	
	public KMViewLayout(Context context) {
		super(context);
	}

	public KMViewLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KMViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setNotifiable(KMViewLayoutNotifierInterface notifiable) {
		_notifiable = notifiable;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (_notifiable != null) {
			_notifiable.onAttachedToWindow();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (_notifiable != null) {
			_notifiable.onDetachedFromWindow();
		}
	}

	/**
	 * The listener is not passed to super, so View's normal touch dispatch never calls it; it sees
	 * events only through interception.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		_onTouchListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// && binds tighter than ||, so the event is intercepted when the listener returns true;
		// otherwise the ViewGroup default decides.
		return _onTouchListener != null && _onTouchListener.onTouch(this, ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * The point must be in the parent's coordinates; it is tested against a frame built from
	 * margins and layout width and height, not the measured size.
	 */
	public boolean isTouchInside(int pointX, int pointY)
	{
		return getFrame().contains(pointX, pointY);
	}

	/**
	 * Requires layout params of this class; width and height may be the negative MATCH_PARENT or
	 * WRAP_CONTENT constants instead of pixels.
	 */
	public KMViewFrame getFrame() {
		LayoutParams layoutParams = (LayoutParams) getLayoutParams(); 
		return new KMViewFrame(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
	}
	
	public void setFrame(KMViewFrame frame)
	{
		if(getLayoutParams() == null)
		{
			if(this.getClass().equals(ViewPager.class))
			{
				ViewPager.LayoutParams newLayoutParams = new ViewPager.LayoutParams();
				newLayoutParams.height = frame.getHeight();
				newLayoutParams.width = frame.getWidth();
				this.setLayoutParams(newLayoutParams);
			}
			else
			{
				LayoutParams newLayoutParams = new LayoutParams(frame.getWidth(), frame.getHeight());
				newLayoutParams.topMargin = frame.getTop();
				newLayoutParams.leftMargin = frame.getLeft();
				this.setLayoutParams(newLayoutParams);
			}
		}
		
		// Params exist by this point. ViewPager params carry only size, so the frame's top and
		// left are dropped in this branch.
		if(getLayoutParams().getClass().equals(ViewPager.LayoutParams.class))
		{
			ViewPager.LayoutParams layoutParams  = (android.support.v4.view.ViewPager.LayoutParams)getLayoutParams();
			layoutParams.height = frame.getHeight();
			layoutParams.width = frame.getWidth();
			setLayoutParams(layoutParams);
		}
		else
		{
			// The cast assumes params of this class; setLayoutParams on the same object is still
			// needed because it requests a new layout.
			LayoutParams layoutParams = (LayoutParams) getLayoutParams();
			layoutParams.topMargin = frame.getTop();
			layoutParams.leftMargin = frame.getLeft();
			layoutParams.height = frame.getHeight();
			layoutParams.width = frame.getWidth();
			setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Each margin and size setter needs params of this class. It edits them in place and reassigns
	 * them to trigger a relayout.
	 */
	public void setTopMargin(int topMargin)
	{
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.topMargin = topMargin;
		setLayoutParams(layoutParams);
	}
	
	public int getTopMargin()
	{
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		return layoutParams.topMargin;
	}
	
	public void setLeftMargin(int leftMargin)
	{
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.leftMargin = leftMargin;
		setLayoutParams(layoutParams);
	}
	
	public int getLeftMargin()
	{
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		return layoutParams.leftMargin;
	}
	
	public void setWidth(int width)
	{
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.width = width;
		setLayoutParams(layoutParams);
	}
	
	public void setHeight(int height)
	{
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.height = height;
		setLayoutParams(layoutParams);
	}
	
	
	/**
	 * Requires setViewController to have been called first; returns null once the controller has
	 * been garbage-collected.
	 */
	public KMViewController getViewController() {
		return _viewController.get();
	}

	public void setViewController(KMViewController viewController) {
		_viewController = new WeakReference<KMViewController>(viewController);
	}

	/**
	 * False lets children show their pressed state at once instead of after the tap delay used by
	 * scrolling containers.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}
	
	/**
     * Hook for null children found while measuring; returns the number of
     * children to skip. Nothing is skipped by default.
     */
    int measureNullChild(int childIndex) {
            return 0;
    }
    
    /**
    * @param child The child that was just measured
    * @param index The index of <em>child</em>
    * @return the number of children to skip after this child; none by default.
    */
    int getChildrenSkipCount(View child, int index) {
            return 0;
    }
    
    /**
     * Measures a child with its margins before layout.
     * 
     * @param child child to measure
     * @param childIndex index of the child
     * @param widthMeasureSpec measureSpecs from <code>onMeasure</code>
     * @param totalWidth total width used by other children of this ViewGroup
     * @param heightMeasureSpec measureSpecs from <code>onMeasure</code>
     * @param totalHeight total height used by other children of this ViewGroup
     */
    void measureChildBeforeLayout(View child, int childIndex, int widthMeasureSpec, int totalWidth, 
                    int heightMeasureSpec, int totalHeight) {
            // onMeasure passes 0 for the used width and height, so each child may take the whole
            // spec minus its own margins and this group's padding.
            measureChildWithMargins(child, widthMeasureSpec, totalWidth, heightMeasureSpec, totalHeight);
    }
    
    
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // The size is the largest measured size plus left or top margin; right and bottom
	        // margins are not counted. Example: a child 100 wide with leftMargin 20 and one 110
	        // wide with no margin give maxWidth 120.
	        int maxHeight = 0;
	        int maxWidth = 0;
	        
	        int count = getChildCount();
	        for (int i = 0; i < count; i++) {
	                final View child = getChildAt(i);
	                if (child == null) {
	                        // The skip count returned here is ignored.
	                        measureNullChild(i);
	                } else {
	                        measureChildBeforeLayout(child, i, widthMeasureSpec, 0, heightMeasureSpec, 0);
	                                
	                        KMViewLayout.LayoutParams lp = null;
	                        if (child != null) {
	                                int childRight = child.getMeasuredWidth();
	                                int childBottom = child.getMeasuredHeight();
	                                lp = (LayoutParams) child.getLayoutParams();
	                                if (lp != null) {
	                                        childRight += lp.leftMargin;
	                                        childBottom += lp.topMargin;
	                                }       
	                                
	                                maxWidth = Math.max(maxWidth, childRight);
	                                maxHeight = Math.max(maxHeight, childBottom);
	                        }
	                }
	        }
	       
	        // The minimum comes from the background or the minimum size set on this view.
	        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
	        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
	        setMeasuredDimension(resolveSizeAndStateCompatible(maxWidth, widthMeasureSpec, 0),
	                        resolveSizeAndStateCompatible(maxHeight, heightMeasureSpec, 0));
	}
	
	/**
	 * Mirrors View.resolveSizeAndState. UNSPECIFIED keeps the wanted size, AT_MOST caps it, and
	 * EXACTLY takes the spec. Example: size 300 under AT_MOST 250 gives 250 with the too-small bit
	 * set.
	 */
	private int resolveSizeAndStateCompatible(int size, int measureSpec, int childMeasuredState) {
	    int result = size;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize =  MeasureSpec.getSize(measureSpec);
	    switch (specMode) {
	    case MeasureSpec.UNSPECIFIED:
	        result = size;
	        break;
	    case MeasureSpec.AT_MOST:
	        if (specSize < size) {
	            // The flag lives in the high bits, so the size bits still read 250 in that
	            // example.
	            result = specSize | MEASURED_STATE_TOO_SMALL;
	        } else {
	            result = size;
	        }
	        break;
	    case MeasureSpec.EXACTLY:
	        result = specSize;
	        break;
	    }
	    return result | (childMeasuredState & MEASURED_STATE_MASK);
	}
	
	@SuppressLint("WrongCall")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// l, t, r and b are in the parent's coordinates, so the available area is their
		// difference, with this view's top left corner at 0,0.
		int count = getChildCount();

		// Width and height of the area in which we are 
		// performing the layout.
		int layoutRight = r - l;
		int layoutBottom = b - t;
		
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			
			// GONE children get no layout pass and keep their old bounds.
			if(child.getVisibility() == GONE)
				continue;
			
			KMViewLayout.LayoutParams childParams = (LayoutParams) child.getLayoutParams();
			int childLeft = childParams.leftMargin;
			int childTop = childParams.topMargin;
			
			// These first values, computed from 0, serve only as child sizes for centring: the
			// measured height capped at the layout height, and the measured width plus left
			// padding.
			int calculatedHeight = calculateBottomForChild(0, layoutBottom, child);
			int calculatedWidth = calculateRightForChild(0, child);
			
			if(childParams.isCenterInParentHorizontally())
			{
				int halfWidth = (layoutRight/2);
				int halfChildWidth = (calculatedWidth/2);
				// Example: layout 400 wide, child 100 wide with no padding or margins gives left
				// 150; leftMargin shifts the child right and rightMargin shifts it left.
				childLeft = halfWidth - halfChildWidth + childParams.leftMargin - childParams.rightMargin;
			}
			if(childParams.isCenterInParentVertically())
			{
				int halfHeight = (layoutBottom/2);
				int halfChildHeight = (calculatedHeight/2);
				childTop = halfHeight - halfChildHeight + childParams.topMargin - childParams.bottomMargin;
			}
			
			// Alignment overrides centring; top wins over bottom and left over right when both are
			// set.
			if(childParams.isAlignTopWithParent())
			{
				childTop = childParams.topMargin;
			}
			else if(childParams.isAlignBottomWithParent())
			{
				// Example: layout height 500, measured height 100, bottomMargin 10 gives top 390.
				childTop = layoutBottom - child.getMeasuredHeight() - childParams.bottomMargin;
			}
			
			if(childParams.isAlignLeftWithParent())
			{
				childLeft = childParams.leftMargin;
			}
			else if(childParams.isAlignRightWithParent())
			{
				// Example: layout 400 wide, measured width 100 and rightMargin 10 give left 290.
				childLeft = layoutRight - child.getMeasuredWidth() - childParams.rightMargin;
			}
			
			// The final bottom is clipped to the layout height; the right edge is the left edge
			// plus the measured width plus the left padding.
			calculatedHeight = calculateBottomForChild(childTop, layoutBottom, child);
			int calculatedRight = calculateRightForChild(childLeft, child);

			if(childParams.isDebug())
			{
				Log.d("Triangulating", "Top is located at: " + childTop);
				Log.d("Triangulating", "Bottom is located at: " + calculatedHeight);
			}
			// Left padding is added after the right edge was computed, and that edge already
			// includes it, so the child keeps its measured width.
			childLeft += getPaddingLeft();
			child.layout(childLeft, childTop, calculatedRight, calculatedHeight);
		}
		
		// Runs only after every child has been placed.
		if (_notifiable != null) {
			_notifiable.onLayout(changed, l, t, r, b);
		}
	}
	
	private int calculateBottomForChild(int childTop, int bottom, View child)
	{
		int childBottom = childTop + child.getMeasuredHeight();
		return Math.min(bottom, childBottom);
	}
	
	private int calculateRightForChild(int childLeft, View child)
	{
		return childLeft + child.getMeasuredWidth() + getPaddingLeft();
	}

	/**
	 * With these overrides every child carries this class's params; when checkLayoutParams fails,
	 * ViewGroup converts the params through generateLayoutParams(lp).
	 */
	@Override
	public KMViewLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new KMViewLayout.LayoutParams(getContext(), attrs);
	}

	@Override
	protected KMViewLayout.LayoutParams generateDefaultLayoutParams() {
		// Children added without params fill the parent in both directions.
		return new KMViewLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	@Override
	protected KMViewLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		return new KMViewLayout.LayoutParams(lp);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof KMViewLayout.LayoutParams;
	}
	
	/**
	 * The positioning flags default to false and are set only in code; no constructor here reads
	 * them from attributes.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		private boolean _centerInParentHorizontally;
		private boolean _centerInParentVertically;
		private boolean _alignTopWithParent;
		private boolean _alignBottomWithParent;
		private boolean _alignLeftWithParent;
		private boolean _alignRightWithParent;
		
		private boolean _debug;
		
		/**
		 * Reads only the standard size and margin attributes.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		/**
		 * Only size and margins come from the source; the flags start false.
		 */
		public LayoutParams(LayoutParams source) {
			super(source);
		}
		
		public boolean isCenterInParentHorizontally() {
			return _centerInParentHorizontally;
		}

		public void setCenterInParentHorizontally(boolean centerInParentHorizontally) {
			_centerInParentHorizontally = centerInParentHorizontally;
		}

		public boolean isCenterInParentVertically() {
			return _centerInParentVertically;
		}

		public void setCenterInParentVertically(boolean centerInParentVertically) {
			_centerInParentVertically = centerInParentVertically;
		}
		
		/**
		 * Sets both centring flags at once.
		 */
		public void setCenterInParent(boolean centerInParent)
		{
			_centerInParentHorizontally = centerInParent;
			_centerInParentVertically = centerInParent;
		}

		public boolean isAlignTopWithParent() {
			return _alignTopWithParent;
		}

		public void setAlignTopWithParent(boolean alignTopWithParent) {
			_alignTopWithParent = alignTopWithParent;
		}

		public boolean isAlignBottomWithParent() {
			return _alignBottomWithParent;
		}

		public void setAlignBottomWithParent(boolean alignBottomWithParent) {
			_alignBottomWithParent = alignBottomWithParent;
		}

		public boolean isAlignLeftWithParent() {
			return _alignLeftWithParent;
		}

		public void setAlignLeftWithParent(boolean alignLeftWithParent) {
			_alignLeftWithParent = alignLeftWithParent;
		}

		public boolean isAlignRightWithParent() {
			return _alignRightWithParent;
		}

		public void setAlignRightWithParent(boolean alignRightWithParent) {
			_alignRightWithParent = alignRightWithParent;
		}

		public boolean isDebug() {
			return _debug;
		}

		public void setDebug(boolean debug) {
			_debug = debug;
		}
		
	}
	
	/**
	 * Callbacks from the layout; onLayout fires after the children have been placed.
	 */
	public interface KMViewLayoutNotifierInterface {
		public void onAttachedToWindow();
		public void onDetachedFromWindow();
		public void onLayout(boolean changed, int l, int t, int r, int b);
	}
}
