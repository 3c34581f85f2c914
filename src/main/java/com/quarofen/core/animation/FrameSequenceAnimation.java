package com.quarofen.core.animation;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public class FrameSequenceAnimation {
	private int[] _animationFrames;
	private int _currentAnimationIndex;
	private boolean _shouldAnimate;

	private Handler _animationHandler = new Handler();
	private SoftReference<ImageView> _softReferenceImageView;
	private boolean _isAnimating;
	private int _nextFrameDelay;

	@SuppressLint("NewApi")
	public FrameSequenceAnimation(ImageView imageView, int[] framesResources, int fps) {
		_animationFrames = framesResources;
		_currentAnimationIndex = -1;
		_softReferenceImageView = new SoftReference<ImageView>(imageView);
		_shouldAnimate = false;
		_isAnimating = false;
		_nextFrameDelay = 1000 / fps;

		imageView.setImageResource(getNext());
	}

	/**
	 * @return The next frame in the animation loop
	 */
	private int getNext() {
		_currentAnimationIndex++;
		if (_currentAnimationIndex >= _animationFrames.length) {
			_currentAnimationIndex = 0;
		}

		return _animationFrames[_currentAnimationIndex];
	}

	/**
	 * Starts or restarts the animation
	 */
	public synchronized void start() {
		_shouldAnimate = true;

		// The check for _isAnimating is required because, while several
		// restart/stop occurs the call
		// _animationHandler.post(runnabale) will be executed several times and
		// there will be several runnable
		// animation sequence in the _animationHandler queue
		if (!_isAnimating) {
			Runnable animationRunnable = new Runnable() {
				@Override
				public void run() {
					ImageView imageView = _softReferenceImageView.get();
					if (!_shouldAnimate || imageView == null) {
						_isAnimating = false;
					} else {
						_isAnimating = true;
						_animationHandler.postDelayed(this, _nextFrameDelay);
						if (imageView.isShown()) {
							imageView.setImageResource(getNext());
						}
					}
				}
			};
			_animationHandler.post(animationRunnable);
		}
	}

	/**
	 * Stops the animation
	 */
	public synchronized void stop() {
		_shouldAnimate = false;
	}
}
