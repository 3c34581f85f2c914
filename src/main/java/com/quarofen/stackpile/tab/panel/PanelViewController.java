/*
 * Keeps a stack of web panels that slide in from the right edge of this controller's view, with
 * the last list entry as the top, active panel. createSlideWithURL builds and loads a panel, then
 * either replaces the whole stack (root) or first closes the panels above the opener and pushes
 * the new one. close, closeAll and touch dismissal all go through
 * deleteViewControllersWithAnimation, which drops panels from the stack at once and removes their
 * views when their slide-out ends. onTouch lets the top panel be dragged sideways and, on release,
 * dismisses it or slides it back.
 */
package com.quarofen.stackpile.tab.panel;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.quarofen.core.animation.AnimationListenerAdapter;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewFrame;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.stackpile.R;
import com.quarofen.stackpile.controller.component.SlideViewController;
import com.quarofen.stackpile.controller.page.MoveAnimation;
import com.quarofen.web.webview.WCWebView;
import com.quarofen.web.webview.WCWebViewController;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

import java.util.ArrayList;
import java.util.List;

public class PanelViewController extends KMViewController implements WCWebViewDelegateInterface {

			/**
			 * Number of slide-out animations still running during a root replacement; the new
			 * panel's view is attached only when it falls back to zero.
			 */
			private int									_addAnimationsToComplete				= 0;

			/**
			 * Axis lock for a drag: reset on ACTION_DOWN and chosen on the first move whose
			 * horizontal and vertical deltas differ.
			 */
			private boolean								_firstMove								= true;
			private boolean								_lockX									= true;
			private boolean								_lockY									= true;
			/**
			 * Open panels in order of opening; the last entry is the top panel that gets
			 * page-appear calls and drags.
			 */
			private List<PanelWebViewController>		_stack									= new ArrayList<PanelWebViewController>();
			/**
			 * Top panel captured at ACTION_DOWN; the drag and the release decision act on it.
			 */
			private PanelWebViewController				_touchViewController;
			private Point								_startPoint;
			/**
			 * Last raw screen position, so each ACTION_MOVE delta is measured from the previous
			 * event rather than from the start.
			 */
			private Point								_movePoint;
			/**
			 * Set by any move with a captured panel and cleared once the release chooses between
			 * dismiss and restore.
			 */
			private boolean								_moved;
			private VelocityTracker						_velocityTracker;
			/**
			 * Drag distance summed since ACTION_DOWN; the panel only follows the finger once the
			 * horizontal total passes 20 pixels.
			 */
			private float								_totalDeltaX;
			private float								_totalDeltaY;
			/**
			 * Left position that hide moves a slide panel to.
			 */
			private int									_margin;

			public PanelViewController() {
				super(ContextUtils.getInstance().getApplicationContext());
			}

			public WCWebView getActiveWebView() {
				WCWebView webView = null;

				if (_stack != null && _stack.size() > 0) {
					// The top panel is the last entry; an empty stack gives null.
					int activeWebViewIndex = _stack.size() - 1;
					if (activeWebViewIndex == -1) activeWebViewIndex = 0;
					webView = _stack.get(activeWebViewIndex).getWebView();
				}

				return webView;
			}

			public WCWebViewController getActiveWebViewController() {
				WCWebViewController webViewController = null;

				if (_stack != null && _stack.size() > 0) {
					int activeWebViewIndex = _stack.size() - 1;
					if (activeWebViewIndex == -1) activeWebViewIndex = 0;
					webViewController = _stack.get(activeWebViewIndex);
				}

				return webViewController;
			}

			public void createSlideWithURL(String slideURL, int width, boolean root, KMViewController controller) {
				PanelWebViewController newViewController = new PanelWebViewController();
				// The new panel starts one point inside the right edge and is then slid into
				// place; width is converted from dip to pixels.
				final KMViewFrame viewControllerFrame = new KMViewFrame(getView().getFrame().getWidth() - 1, 0, DisplayUtils.dipToPixels(width), getView().getFrame().getHeight());
				newViewController.getView().setFrame(viewControllerFrame);
				// Page callbacks from the new panel come back to this controller, which
				// onPageFinished relies on.
				newViewController.getWebView().setDelegate(this);

				newViewController.loadUrl(slideURL);
				newViewController.getView().setBackgroundResource(R.drawable.shadow_left_right);

				// Position just above the opener; if controller is null or not in the stack,
				// indexOf gives -1 and this becomes 0.
				final int controllerIndex = _stack.indexOf(controller) + 1;
				// A root panel replaces every open panel; with an empty stack it takes the plain
				// push path below.
				if (root && _stack.size() > 0) {
					final PanelWebViewController finalNewViewController = newViewController;
					List<PanelWebViewController> toDelete = new ArrayList<PanelWebViewController>();
					for (int idx = 0; idx < _stack.size(); idx ++) {
						final PanelWebViewController slideViewController = _stack.get(idx);
						toDelete.add(slideViewController);
					}
					
 					// Set before any animation starts, so the end callbacks that decrement it
 					// attach the new panel only after the last slide-out.
 					_addAnimationsToComplete = toDelete.size();
					for (final PanelWebViewController moveViewController : toDelete) {
						final KMViewFrame newFrame = moveViewController.getView().getFrame();
						// Target left equals the container width, placing the old panel just past
						// the right edge.
						newFrame.setLeft(getView().getWidth());
						
						MoveAnimation moveAnimation = new MoveAnimation(newFrame.getLeft(), newFrame.getTop(), new KMViewLayout[] {moveViewController.getView()});
						moveAnimation.setDuration(250);
						moveAnimation.setAnimationListener(new AnimationListenerAdapter() {
							@Override
							public void onAnimationEnd(Animation animation) {
								moveViewController.removeFromParent();
								
								_addAnimationsToComplete -= 1;
								if (_addAnimationsToComplete == 0) {
									getView().addView(finalNewViewController.getView());

									// Example: a 1080 px container and a 640 px frame give left
									// 440, so the panel's right edge meets the container's.
									float newX = getView().getWidth() - viewControllerFrame.getWidth();
									moveToPoint(finalNewViewController, newX, true);
								}
							}
						});
						moveViewController.getView().startAnimation(moveAnimation);
						
						// Old panels leave the stack at once, so after the loop the new panel is
						// the only entry even though its view is attached later.
						_stack.remove(moveViewController);
					}
					
					_stack.add(finalNewViewController);
				}
				else {
					// Opened from a panel below the top one: the panels above the opener close
					// first.
					if (controller != null && _stack.size() > 1 && controllerIndex < _stack.size()) {
						// Example: stack [A, B, C] opened from A gives controllerIndex 1, so
						// close(B) removes B and C before the new panel is pushed.
						close(_stack.get(controllerIndex));
					}

					getView().addView(newViewController.getView());
					_stack.add(newViewController);

					final PanelWebViewController finalNewViewController = newViewController;
					// Example: a 1080 px container, 320 dip at 2x density (640 px) and 20 px right
					// padding give 460, so the right padding lies past the container edge.
					final float newX = getView().getFrame().getWidth() - DisplayUtils.dipToPixels(width) + newViewController.getView().getPaddingRight();
					// The slide is posted to the UI thread after the view has been added and
					// pushed.
					ContextUtils.getInstance().runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							moveToPoint(finalNewViewController, newX, true);
						}
					});
				}
			}

			public void close(KMViewController viewController) {
				List<PanelWebViewController> controllersToDelete = new ArrayList<PanelWebViewController>();
				
				// Collects the given panel and every panel above it; a panel not in the stack
				// gives -1, an empty list and no change.
				int index = _stack.indexOf(viewController);
				while (index <= _stack.size() -1 && index >= 0) {
					PanelWebViewController controller = _stack.get(index);
					controllersToDelete.add(controller);
					index ++;
				}
				deleteViewControllersWithAnimation(controllersToDelete);
			}
			
			public void closeAll() {
				// Passes the stack itself, which the delete then empties through removeAll.
				deleteViewControllersWithAnimation(_stack);
			}

			public void show(SlideViewController slideViewController, boolean animated) {
				KMViewFrame newFrame = slideViewController.getView().getFrame();
				// Slides the panel so its right edge lines up with the container's right edge.
				newFrame.setLeft(getView().getWidth() - slideViewController.getView().getWidth());
				
				MoveAnimation moveAnimation = new MoveAnimation(newFrame.getLeft(), newFrame.getTop(), new KMViewLayout[] {slideViewController.getView()});
				moveAnimation.setDuration(250);
				slideViewController.getView().startAnimation(moveAnimation);
			}
			
			public void hide(SlideViewController slideViewController, boolean animated) {
				KMViewFrame newFrame = slideViewController.getView().getFrame();
				// Moves the panel down so only getBottomVisibility() pixels of it stay above the
				// container's bottom edge.
				newFrame.setTop((int) (getView().getHeight() - slideViewController.getBottomVisibility()));
				newFrame.setLeft(_margin);
				
				MoveAnimation moveAnimation = new MoveAnimation(newFrame.getLeft(), newFrame.getTop(), new KMViewLayout[] {slideViewController.getView()});
				moveAnimation.setDuration(250);
				slideViewController.getView().startAnimation(moveAnimation);
			}
			
			public void moveToPoint(PanelWebViewController slideViewController, float x, boolean animated) {
				KMViewFrame newFrame = slideViewController.getView().getFrame();
				newFrame.setLeft((int)x);
				
				if (animated) {
					MoveAnimation moveAnimation = new MoveAnimation(newFrame.getLeft(), newFrame.getTop(), new KMViewLayout[] {slideViewController.getView()});
					moveAnimation.setDuration(250);
					slideViewController.getView().startAnimation(moveAnimation);
				}
				else {
					slideViewController.getView().setFrame(newFrame);
				}
			}

			public void deleteViewControllersWithAnimation(final List<PanelWebViewController> viewControllers) {
				for (final PanelWebViewController moveViewController : viewControllers) {
					KMViewFrame newFrame = moveViewController.getView().getFrame();
					// Target left is the container width, fully off the right edge; the view is
					// detached when its slide ends.
					newFrame.setLeft(getView().getWidth());
	
					final KMViewFrame applyViewFrame = newFrame;
					// Posted to the UI thread, so the animation starts after this method has
					// returned.
					ContextUtils.getInstance().runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							MoveAnimation moveAnimation = new MoveAnimation(applyViewFrame.getLeft(), applyViewFrame.getTop(), new KMViewLayout[] {moveViewController.getView()});
							moveAnimation.setDuration(250);
							moveAnimation.setAnimationListener(new AnimationListenerAdapter() {
								@Override
								public void onAnimationEnd(Animation animation) {
									moveViewController.removeFromParent();
								}
							});
							moveViewController.getView().requestLayout();
							moveViewController.getView().startAnimation(moveAnimation);
						}
					});
				}
		
				// Stack removal happens at once, before the posted animations run, so
				// getActiveWebView already sees the next panel down.
				_stack.removeAll(viewControllers);
			}

			public void restoreViewControllersWithAnimation(final List<PanelWebViewController> viewControllers) {
				for (final PanelWebViewController moveViewController : viewControllers) {
					KMViewFrame newFrame = moveViewController.getView().getFrame();
					// Same resting left as a newly pushed panel: container width minus frame width
					// plus right padding. The stack is not changed.
					newFrame.setLeft(getView().getWidth() - newFrame.getWidth() + moveViewController.getView().getPaddingRight());
	
					final KMViewFrame applyViewFrame = newFrame;
					ContextUtils.getInstance().runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							MoveAnimation moveAnimation = new MoveAnimation(applyViewFrame.getLeft(), applyViewFrame.getTop(), new KMViewLayout[] {moveViewController.getView()});
							moveAnimation.setDuration(250);
							moveViewController.getView().requestLayout();
							moveViewController.getView().startAnimation(moveAnimation);
						}
					});
				}
			}

			// Web View Delegate Interface

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			}

			@Override
			public void onPageFinished(WebView webView, String url) {

				// Only the top panel's page gets onPageAppear with the argument false; pages
				// finishing in lower panels get no call.
				if (getActiveWebView() != null && getActiveWebView().equals(webView)) getActiveWebView().call("onPageAppear", "false");
			}

			@Override
			public void onPageStartAsync(WebView view) {

			}

			@Override
			public void onPageFinishAsync(WebView view) {

			}
			
			// Touch Controller Interface
			@Override
			public boolean onTouch(View touchingView, MotionEvent event) {
	
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// A new gesture clears the axis lock and the totals, reuses the velocity
						// tracker and picks the current top panel as the drag target.
						_firstMove = true;
						_lockX = false;
						_lockY = false;
						
						_totalDeltaX = 0;
						_totalDeltaY = 0;
	
						_startPoint = new Point((int) event.getRawX(), (int) event.getRawY());
						_movePoint = new Point((int) event.getRawX(), (int) event.getRawY());
						
						if (_velocityTracker == null) _velocityTracker = VelocityTracker.obtain();
						else _velocityTracker.clear();
						
						_velocityTracker.addMovement(event);
	
						if (_stack.size() > 0) _touchViewController = _stack.get(_stack.size() - 1);
					}
					break;
	
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						// The release is handled only when the touched view is still attached and
						// a down was recorded; velocity is in pixels per second.
						if (touchingView.getParent() != null && _startPoint != null) {
							_velocityTracker.computeCurrentVelocity(1000);
			
							if (_touchViewController != null) {
								float trackedXVelocity = _velocityTracker.getXVelocity();
								float trackedYVelocity = _velocityTracker.getYVelocity();
								
								// Mostly horizontal release: a rightward speed above 1000 px/s
								// dismisses the panel, and anything slower or leftward slides it
								// back. Example: x 1500, y 200 dismisses; x -1500 restores.
								if (_moved && Math.abs(trackedXVelocity) > Math.abs(trackedYVelocity)) {
									ArrayList<PanelWebViewController> viewControllers = new ArrayList<PanelWebViewController>();
									viewControllers.add(_touchViewController);
	
									if (trackedXVelocity > 1000) deleteViewControllersWithAnimation(viewControllers);
									else restoreViewControllersWithAnimation(viewControllers);
	
									_moved = false;
								}
								else if (_moved) {
									ArrayList<PanelWebViewController> viewControllers = new ArrayList<PanelWebViewController>();
									viewControllers.add(_touchViewController);
	
									restoreViewControllersWithAnimation(viewControllers);
	
									_moved = false;
								}
							}
						}
					}
					break;
	
					case MotionEvent.ACTION_MOVE: {
						if (_startPoint != null && _touchViewController != null) {
							_velocityTracker.addMovement(event);
	
							float deltaX = event.getRawX() - _movePoint.x;
							float deltaY = event.getRawY() - _movePoint.y;
	
							_movePoint = new Point((int) event.getRawX(), (int) event.getRawY());
							
							// Totals take both deltas before the axis lock zeroes one of them.
							_totalDeltaX += deltaX;
							_totalDeltaY += deltaY;
	
							if (_firstMove) {
								// The first move picks the axis with the larger delta and locks
								// the other; equal deltas wait for the next move.
								if (Math.abs(deltaX) > Math.abs(deltaY)) {
									_firstMove = false;
									_lockX = false;
									_lockY = true;
								}
								else if (Math.abs(deltaY) > Math.abs(deltaX)) {
									_firstMove = false;
									_lockX = true;
									_lockY = false;
								}
							}
	
							if (_lockX) deltaX = 0;
							if (_lockY) deltaY = 0;
							
							_moved = true;
	
									PanelWebViewController slideViewController = _touchViewController;
	
									// Only horizontal movement is applied, and only past a 20
									// pixel total, so small jitters leave the panel still; a
									// vertical lock zeroes deltaX.
									if (slideViewController != null && Math.abs(_totalDeltaX) > 20) {
										KMViewFrame viewFrame = slideViewController.getView().getFrame();
	
										int newLeft = (int) (viewFrame.getLeft() + deltaX);
										// Clamped so the panel can't be dragged past the
										// container's left edge. Example: left 440 and deltaX -500
										// give -60, stored as 0.
										if (newLeft < 0)
											newLeft = 0;
	
										viewFrame.setLeft(newLeft);
	
										slideViewController.getView().setFrame(viewFrame);
									}
							}
						}
						break;
	
					default: {
	
					}
					break;
				}
	
				// Returns false for every action.
				return false;
			}

			public void autosize() {
				for (int idx = 0; idx < _stack.size(); idx ++) {
					PanelWebViewController panelWebViewController = _stack.get(idx);
					
					KMViewFrame viewControllerFrame = panelWebViewController.getView().getFrame();
					// Keeps each panel's position and width and sets its height to the container's
					// current height.
					viewControllerFrame.setHeight(getView().getFrame().getHeight());
					panelWebViewController.getView().setFrame(viewControllerFrame);
				}
			}

			public boolean hasActivePanel() {
				return _stack.size() > 0;
			}
		}
