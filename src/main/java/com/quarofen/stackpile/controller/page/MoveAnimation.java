/*
 * Slides the left margin, and optionally the top margin, of one or more KMViewLayout views from
 * their current values to one shared target. The constructor takes each view's start margins and
 * the distance to the target. On every frame, applyTransformation writes start plus distance times
 * the interpolated time into each view's layout params and reapplies them. Views are held through
 * weak references. Passing Integer.MIN_VALUE as the top margin leaves top margins untouched.
 */
package com.quarofen.stackpile.controller.page;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.quarofen.core.touch.view.KMViewLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MoveAnimation extends Animation {

    /**
     * Set to true when the top margin argument is Integer.MIN_VALUE. The top-margin arrays then
     * stay all zero, and applyTransformation skips topMargin.
     */
    private boolean _ignoreTopMargin = false;
    /**
     * Weak references, so the animation does not keep the views alive. Each list index matches the
     * same index in every margin array.
     */
    private List<WeakReference<KMViewLayout>> _viewLayouts = new ArrayList<WeakReference<KMViewLayout>>();
    private int[] _leftMarginChanges;
    private int[] _topMarginChanges;
    private int[] _startLeftMargins;
    private int[] _startTopMargins;
    private int[] _stopLeftMargins;
    private int[] _stopTopMargins;

    public MoveAnimation(int leftMargin, int topMargin, KMViewLayout... viewLayouts) {
        super();

        for(KMViewLayout viewLayout : viewLayouts) {
            _viewLayouts.add(new WeakReference<KMViewLayout>(viewLayout));
        }

        _startLeftMargins = new int[viewLayouts.length];
        _stopLeftMargins = new int[viewLayouts.length];
        _leftMarginChanges = new int[viewLayouts.length];
        _startTopMargins = new int[viewLayouts.length];
        _stopTopMargins = new int[viewLayouts.length];
        _topMarginChanges = new int[viewLayouts.length];

        for(int idx = 0; idx < viewLayouts.length; idx++){
            KMViewLayout viewLayout = viewLayouts[idx];

            _startLeftMargins[idx] = viewLayout.getLeftMargin();
            _stopLeftMargins[idx] = leftMargin;
            // Worked example: start 100 and target 0 give a change of -100. At interpolated time
            // 0.5 the margin becomes 100 + (-100 × 0.5) = 50.
            _leftMarginChanges[idx] = _stopLeftMargins[idx] - _startLeftMargins[idx];
            // The sentinel is tested for each view, but the flag it sets applies to the whole
            // animation.
            if(topMargin != Integer.MIN_VALUE) {
                _startTopMargins[idx] = viewLayout.getTopMargin();
                _stopTopMargins[idx] = topMargin;
                _topMarginChanges[idx] = _stopTopMargins[idx] - _startTopMargins[idx];
            } else {
                _ignoreTopMargin = true;
            }
        }

        // With an accelerating interpolator the views start slowly and speed up toward the target.
        this.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Horizontal-only form: the Integer.MIN_VALUE sentinel makes the top margin stay as it is.
     */
    public MoveAnimation(int leftMargin, KMViewLayout... viewLayouts) {
        this(leftMargin, Integer.MIN_VALUE, viewLayouts);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        for(int idx = 0; idx < _viewLayouts.size(); idx++) {
            KMViewLayout viewLayout = _viewLayouts.get(idx).get();
            KMViewLayout.LayoutParams layoutParams = (KMViewLayout.LayoutParams) viewLayout.getLayoutParams();

            // The cast truncates toward zero. For example, start 100, change -100 and time 0.25
            // give 75.
            layoutParams.leftMargin = (int) (_startLeftMargins[idx] + (_leftMarginChanges[idx] * interpolatedTime));

            if(!_ignoreTopMargin) {
                layoutParams.topMargin = (int) (_startTopMargins[idx] + (_topMarginChanges[idx] * interpolatedTime));
            }

            // Setting the params again is what makes the view lay itself out with the new margins.
            viewLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
