package com.quarofen.core.animation;

import android.view.animation.Animation;

/**
 * Animation listener that does nothing, so a caller overrides only the callbacks it needs.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
