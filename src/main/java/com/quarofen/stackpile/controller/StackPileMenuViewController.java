package com.quarofen.stackpile.controller;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.animation.AnimationListenerAdapter;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewFrame;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.stackpile.StackPileManager;
import com.quarofen.stackpile.controller.page.MoveAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main controller class for Stackpile. It manages the heading,
 * content and footer view controllers. The overall layout is also handled by
 * this class.
 */
public class StackPileMenuViewController extends KMViewController implements View.OnTouchListener {

	/**
	 * These are the states that the menu can be in. When in {@link MenuState#NOT_MOVED}
	 * then the menu will slide to {@link MenuState#OPEN_LEFT} or {@link MenuState#OPEN_RIGHT}.
	 */
	public static enum MenuState {
		NOT_MOVED,
		OPEN_LEFT,
		OPEN_RIGHT
	}

	/**
	 * Which part of the layout is handling the current touch sequence.
	 */
	public enum TouchHandlingForView {
		HEADING_VIEW_CONTROLLER,
		TOP_MENU_VIEW_CONTROLLER
	}

	private boolean _leftMenuEnabled;
	private boolean _rightMenuEnabled;
	private boolean _topMenuEnabled;
	private boolean _hideFooter;
	private MenuState _menuState = MenuState.NOT_MOVED;
	private boolean _prepared;
	private boolean _wasLandscape;
	private KMViewController _headingViewController;
	private KMViewController _footerViewController;
	private KMViewController _contentViewController;
	private KMViewController _leftMenuViewController;
	private KMViewController _rightMenuViewController;
	private KMViewController _topMenuViewController;
	/**
	 * The top margin at which the top menu is fully hidden. It is set by autosize and
	 * autosizeTopMenu.
	 */
	private int _topMenuOffset;
	private int _yOffset;
	private KMViewLayout _grayOverlay;
	/**
	 * The views moved by a horizontal drag. prepare adds only the content view.
	 */
	private List<KMViewLayout> _linkViews;

	/**
	 * Completion handler that toggles the menu when invoked.
	 */
	public CompletionHandler<String> toggleMenu = new CompletionHandler<String>() {

		@Override
		public void onCompletion(String result, Exception exception) {
			// The result and the exception are ignored; every completion toggles the left menu.
			StackPileMenuViewController.this.toggleMenu();
		}
	};

	// Menu movement properties
	private Point _maxPoint;
	private Point _minPoint;
	private boolean _stickToX;
	private boolean _stickToY;
	/**
	 * The last per-step drag delta, which decides the snap direction on release.
	 */
	private Point _lastDelta;

	// Touch properties
	private boolean _blockX = false;
	private boolean _blockY = false;
	private boolean _bounceBackX;
	private boolean _bounceBackY;
	private Rect _touchStartFrame;
	private Point _touchStartPoint;
	private Point _touchHistoricPoint;
	private Point _touchMovePoint;
	private boolean _topMenuAnimating;
	private boolean _touchInHeadingViewController;
	private TouchHandlingForView _touchHandlingForView;

	private boolean _movingHeadingWithContent;
	private boolean _shouldMoveFooter;

	/**
	 * Default constructor.
	 */
	public StackPileMenuViewController() {
		// Built on the application context rather than an activity context.
		super(ContextUtils.getInstance().getApplicationContext());
	}

	/**
	 * Set the state of the menu
	 * 
	 * @param menuState
	 */
	public void setMenuState(MenuState menuState) {
		_menuState = menuState;
	}

	/**
	 * Gets the current menu state
	 * 
	 * @return
	 */
	public MenuState getMenuState() {
		return _menuState;
	}

	/**
	 * Enables or disables dragging to the left menu.
	 * 
	 * @param leftMenuEnabled
	 */
	public void setLeftMenuEnabled(boolean leftMenuEnabled) {
		_leftMenuEnabled = leftMenuEnabled;
	}

	/**
	 * Enables or disables dragging to the right menu.
	 * 
	 * @param rightMenuEnabled
	 */
	public void setRightMenuEnabled(boolean rightMenuEnabled) {
		_rightMenuEnabled = rightMenuEnabled;
	}

	/**
	 * Enables or disables the top menu.
	 * 
	 * @param topMenuEnabled
	 */
	public void setTopMenuEnabled(boolean topMenuEnabled) {
		_topMenuEnabled = topMenuEnabled;
	}

	/**
	 * Sets whether the footer should be hidden.
	 * 
	 * @param hideFooter
	 */
	public void setHideFooter(boolean hideFooter) {
		_hideFooter = hideFooter;
	}

	/**
	 * This is a convenience method to find out whether the user has chosen to
	 * hide the footer or not
	 * 
	 * @return
	 */
	public boolean getHideFooter() {
		return _hideFooter;
	}

	/**
	 * The goal of autosize is to layout the views properly so that content can
	 * be added later.
	 */
	public void autosize() {
		// Determine first the Offset based on wheather or not we have a
		// heading view controller.
		_yOffset = 0;
		// _yOffset is the heading's layout height. The side menus, top menu and gray overlay all
		// use it as their top margin.
		if (_headingViewController != null) {
			_yOffset = _headingViewController.getView().getLayoutParams().height;
		}

		float contentOffset = 0;
		// Setup footer if we have one
		if (_footerViewController != null) {
			if (_hideFooter) {
				// A top margin equal to the display height puts the footer just below the screen.
				_footerViewController.getView().setTopMargin(DisplayUtils.getDisplayHeight());
			}
			else {

				// For example, with a 1920 px display and a 120 px footer, the top margin is 1800
				// and contentOffset is 120.
				int topMargin = DisplayUtils.getDisplayHeight() - _footerViewController.getView().getLayoutParams().height;
				_footerViewController.getView().setTopMargin(topMargin);
				contentOffset = _footerViewController.getView().getLayoutParams().height;
			}
		}

		// Setup left and right menu
		if (StackPileManager.getConfigDelegate().allowSlideHeading() == false) {
			if (_leftMenuViewController != null) {
				KMViewLayout.LayoutParams leftMenuViewLayoutParams = (KMViewLayout.LayoutParams) _leftMenuViewController.getView().getLayoutParams();
				leftMenuViewLayoutParams.topMargin = _yOffset;
				leftMenuViewLayoutParams.height = DisplayUtils.getDisplayHeight();
				_leftMenuViewController.getView().setLayoutParams(leftMenuViewLayoutParams);
			}
			if (_rightMenuViewController != null) {
				KMViewLayout.LayoutParams rightMenuViewLayoutParams = (KMViewLayout.LayoutParams) _rightMenuViewController.getView().getLayoutParams();
				rightMenuViewLayoutParams.topMargin = _yOffset;
				rightMenuViewLayoutParams.height = DisplayUtils.getDisplayHeight();
				rightMenuViewLayoutParams.setAlignRightWithParent(true);
				_rightMenuViewController.getView().setLayoutParams(rightMenuViewLayoutParams);
			}
		}
		else {

			if (_leftMenuViewController != null) {
				KMViewLayout.LayoutParams leftMenuViewLayoutParams = (KMViewLayout.LayoutParams) _leftMenuViewController.getView().getLayoutParams();
				leftMenuViewLayoutParams.topMargin = 0;
				leftMenuViewLayoutParams.height = DisplayUtils.getDisplayHeight();
				_leftMenuViewController.getView().setLayoutParams(leftMenuViewLayoutParams);
			}
			if (_rightMenuViewController != null) {
				KMViewLayout.LayoutParams rightMenuViewLayoutParams = (KMViewLayout.LayoutParams) _rightMenuViewController.getView().getLayoutParams();
				rightMenuViewLayoutParams.topMargin = 0;
				rightMenuViewLayoutParams.height = DisplayUtils.getDisplayHeight();
				rightMenuViewLayoutParams.setAlignRightWithParent(true);
				_rightMenuViewController.getView().setLayoutParams(rightMenuViewLayoutParams);
			}
		}

		// Get our bounds which is our screens dimensions
		KMViewLayout.LayoutParams contentViewFrame = new KMViewLayout.LayoutParams(DisplayUtils.getDisplayWidth(), DisplayUtils.getDisplayHeight());
		// Keeping the content's current left margin stops a re-layout from closing an open menu.
		if (_contentViewController != null) { // Just in case this gets called
			// before setting the content
			contentViewFrame.leftMargin = _contentViewController.getView().getLeftMargin();
		}

		KMViewLayout.LayoutParams headingFrame = new KMViewLayout.LayoutParams(0, 0);
		if (_headingViewController != null) {
			headingFrame = (KMViewLayout.LayoutParams) _headingViewController.getView().getLayoutParams();

			if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape() == true) {
					_wasLandscape = true;
					// Move the content view child over to the right
					if (_leftMenuViewController != null) {
						// For example, on a 1280 px landscape display with 300 px menus on both
						// sides, the content gets width 680 and left margin 300, then 681 after
						// the extra pixel below.
						contentViewFrame.width = contentViewFrame.width - _leftMenuViewController.getView().getLayoutParams().width;
						contentViewFrame.leftMargin = _leftMenuViewController.getView().getLayoutParams().width;
					}
					else {
						contentViewFrame.leftMargin = 0;
					}

					if (_rightMenuViewController != null) {
						contentViewFrame.width = contentViewFrame.width - _rightMenuViewController.getView().getLayoutParams().width;
					}

					headingFrame.width = contentViewFrame.width;
					headingFrame.leftMargin = contentViewFrame.leftMargin;

				}
				else {
					headingFrame.width = contentViewFrame.width;

				}
				// We add one pixel here to prevent rounding issues in
				// landscape mode.
				headingFrame.width = headingFrame.width + 1;
				contentViewFrame.width = contentViewFrame.width + 1;
			}
			else if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				headingFrame.width = contentViewFrame.width;

				// When returning to portrait after landscape, the heading takes the content's
				// current margin, which ends the landscape shift.
				if (StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape() == true && _wasLandscape == true) {
					_wasLandscape = false;
					headingFrame.leftMargin = contentViewFrame.leftMargin;
				}
			}

			if (StackPileManager.getConfigDelegate().showContentClipped() == true) {
				contentViewFrame.topMargin = _yOffset;
				// For example, with a 1920 px display, a 150 px heading and a 120 px footer, the
				// content gets top margin 150 and height 1650.
				contentViewFrame.height = (int) (contentViewFrame.height - (_yOffset + contentOffset));
			}
		}

		if (_topMenuViewController != null) {
			KMViewLayout.LayoutParams topMenuViewLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();
			// Adjust the top menu
			_topMenuOffset = _topMenuViewController.getView().getMeasuredHeight() * -1 + _yOffset;

			topMenuViewLayoutParams.topMargin = _topMenuOffset;
			// Centres the top menu horizontally within this controller's measured width.
			topMenuViewLayoutParams.leftMargin = (getView().getMeasuredWidth() / 2) - (topMenuViewLayoutParams.width / 2);
			_topMenuViewController.getView().setLayoutParams(topMenuViewLayoutParams);
		}

		if (_contentViewController != null) {
			_contentViewController.getView().setLayoutParams(contentViewFrame);
		}
		if (_headingViewController != null) {
			_headingViewController.getView().setLayoutParams(headingFrame);

			// Stash the heading height in the stackpile manager
			StackPileManager.getDefaultManager().setHeadingHeight(_headingViewController.getView().getLayoutParams().height);
		}
	}

	/**
	 * This method resets the top menu based on the sizing of everything else.
	 * Call this when you change the size of the views in the top menu.
	 * 
	 * Note that after the size of the top menu is adjusted the top menu will be
	 * hidden so that you don't have to do it.
	 */
	public void autosizeTopMenu() {
		if (_topMenuViewController != null) {
			KMViewLayout.LayoutParams topMenuViewLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();
			// Adjust the top menu
			_topMenuOffset = _topMenuViewController.getView().getMeasuredHeight() * -1 + _yOffset;

			topMenuViewLayoutParams.topMargin = _topMenuOffset;
			topMenuViewLayoutParams.leftMargin = (getView().getMeasuredWidth() / 2) - (topMenuViewLayoutParams.width / 2);
			_topMenuViewController.getView().setLayoutParams(topMenuViewLayoutParams);
		}
	}

	/**
	 * Will hide or show the top menu based on its current state.
	 */
	public void toggleTopMenu() {
		if (isTopMenuVisible()) {
			hideTopMenu();
		}
		else {
			showTopMenu();
		}
	}

	/**
	 * Returns whether or not the top menu is currently visible
	 * 
	 * @return
	 */
	public boolean isTopMenuVisible() {
		boolean visible = false;
		if (_topMenuViewController != null) {
			KMViewLayout.LayoutParams topMenuLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();
			// The hidden position is exactly _topMenuOffset. Any lower margin, including a partly
			// pulled menu, counts as visible.
			if (topMenuLayoutParams.topMargin > _topMenuOffset) {
				visible = true;
			}
		}
		return visible;
	}

	/**
	 * Show the top menu if it is currently hidden.
	 */
	public void showTopMenu() {
		// The flag prevents overlapping show and hide animations. Only the end listener clears it.
		if (!_topMenuAnimating) {
			_topMenuAnimating = true;

			KMViewLayout.LayoutParams topMenuLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();

			StackPileManager.getEventDelegate().topMenuWillBeShown();

			TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, topMenuLayoutParams.height);
			moveAnimation.setDuration(500);
			moveAnimation.setFillEnabled(true);
			moveAnimation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {

					// Create the gray overlay once; tapping it hides the top
					// menu
					if (_grayOverlay == null) {
						_grayOverlay = new KMViewLayout(ContextUtils.getInstance().getApplicationContext());
						_grayOverlay.setBackgroundColor(Color.BLACK);
						_grayOverlay.setOnTouchListener(new View.OnTouchListener() {

							public boolean onTouch(View v, MotionEvent event) {
								return handleGrayOverlayTap(v, event);
							}
						});
						getView().addView(_grayOverlay);
					}

					// Size the gray overlay to this view and place it below
					// the heading
					KMViewLayout.LayoutParams contentLayoutParams = (KMViewLayout.LayoutParams) getView().getLayoutParams();
					KMViewLayout.LayoutParams grayOverlayParams = (KMViewLayout.LayoutParams) _grayOverlay.getLayoutParams();
					grayOverlayParams.width = contentLayoutParams.width;
					grayOverlayParams.height = contentLayoutParams.height;
					grayOverlayParams.topMargin = _yOffset;
					_grayOverlay.setLayoutParams(grayOverlayParams);
					// bringChildToFront puts the overlay above the other children.
					getView().bringChildToFront(_grayOverlay);

					KMViewLayout.LayoutParams topMenuLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();
					topMenuLayoutParams.topMargin = _yOffset;
					_topMenuViewController.getView().setLayoutParams(topMenuLayoutParams);

					// Animate the Gray Overlay
					AlphaAnimation grayAnimation = new AlphaAnimation(0.0f, 0.7f);
					grayAnimation.setDuration(500);
					grayAnimation.setFillAfter(true);
					_grayOverlay.startAnimation(grayAnimation);

					_topMenuAnimating = false;

				}
			});

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				public void run() {
					_topMenuViewController.startAnimation(moveAnimation);
				}
			});

		}
	}

	/**
	 * Hide the top menu if it is currently visible.
	 */
	public void hideTopMenu() {
		if (!_topMenuAnimating) {
			_topMenuAnimating = true;

			KMViewLayout.LayoutParams topMenuLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();

			StackPileManager.getEventDelegate().topMenuWillBeHidden();

			TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, -topMenuLayoutParams.height);
			moveAnimation.setDuration(500);
			moveAnimation.setFillEnabled(true);
			moveAnimation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {

					KMViewLayout.LayoutParams topMenuLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();
					// Restoring _topMenuOffset is what makes isTopMenuVisible report hidden.
					topMenuLayoutParams.topMargin = _topMenuOffset;
					_topMenuViewController.getView().setLayoutParams(topMenuLayoutParams);

					// Animate the Gray Overlay
					AlphaAnimation grayAnimation = new AlphaAnimation(0.7f, 0.0f);
					grayAnimation.setDuration(500);
					grayAnimation.setFillAfter(true);
					// This uses the overlay that showTopMenu created.
					_grayOverlay.startAnimation(grayAnimation);

					_topMenuAnimating = false;
				}
			});

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				public void run() {
					_topMenuViewController.startAnimation(moveAnimation);
				}
			});
		}
	}

	/**
	 * This captures taps in the gray overlay area and decides what to do with
	 * them.
	 * 
	 * @param view
	 * @param event
	 */
	private boolean handleGrayOverlayTap(View view, MotionEvent event) {
		// While the top menu is visible, every event on the overlay is consumed and only ACTION_UP
		// hides the menu. When it is hidden, touches pass through.
		boolean eventHandled = true;
		if (isTopMenuVisible()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				hideTopMenu();
			}
		}
		else {
			// Nothing to handle at this point
			eventHandled = false;
		}

		return eventHandled;
	}

	/**
	 * @param controller
	 *            The controller that should be used for the heading
	 */
	public void setHeadingViewController(KMViewController controller) {
		_headingViewController = controller;

		if (_headingViewController != null) {
			getView().addView(_headingViewController.getView());
		}
		autosize();
	}

	/**
	 * @return The heading controller for the menu
	 */
	public KMViewController getHeadingViewController() {
		return _headingViewController;
	}

	/**
	 * @param controller
	 *            The controller that should be used for the footer
	 */
	public void setFooterViewController(KMViewController controller) {
		_footerViewController = controller;

		if (_footerViewController != null) {
			getView().addView(_footerViewController.getView());
		}
		autosize();
	}

	/**
	 * @return The footer controller for the menu
	 */
	public KMViewController getFooterViewController() {
		return _footerViewController;
	}

	/**
	 * @param controller
	 *            The controller that displays the content
	 */
	public void setContentViewController(KMViewController controller) {
		// The old content view leaves the screen and, once prepared, the drag list.
		if (_contentViewController != null) {
			getView().removeView(_contentViewController.getView());
			if (_linkViews != null) {
				_linkViews.remove(_contentViewController.getView());
				_linkViews.add(controller.getView());
			}
		}
		_contentViewController = controller;

		// The controller must be non-null, because its view is added right away.
		getView().addView(_contentViewController.getView());
		autosize();
	}

	/**
	 * @return The main controller for showing content
	 */
	public KMViewController getContentViewController() {
		return _contentViewController;
	}

	/**
	 * @param controller
	 *            The controller for the left slide out menu
	 */
	public void setLeftMenuViewController(KMViewController controller) {

		// Sometimes this gets called before the view is created so check for it
		if (getView() != null) {
			// The old menu view is removed before the new one is added. Passing null just removes
			// the menu.
			if (_leftMenuViewController != null) {
				getView().removeView(_leftMenuViewController.getView());
			}
			_leftMenuViewController = controller;
			if (_leftMenuViewController != null) {
				getView().addView(_leftMenuViewController.getView());
			}
			autosize();
		}
	}

	/**
	 * @return The left menu view controller
	 */
	public KMViewController getLeftMenuViewController() {
		return _leftMenuViewController;
	}

	/**
	 * @param controller
	 *            The controller for the right slide out menu
	 */
	public void setRightMenuViewController(KMViewController controller) {

		// Sometimes this gets called before the view is created so check for it
		if (getView() != null) {
			if (_rightMenuViewController != null) {
				getView().removeView(_rightMenuViewController.getView());
			}
			_rightMenuViewController = controller;
			if (_rightMenuViewController != null) {
				getView().addView(_rightMenuViewController.getView());
			}
			autosize();
		}
	}

	/**
	 * @return The right menu controller for the menu
	 */
	public KMViewController getRightMenuViewController() {
		return _rightMenuViewController;
	}

	/**
	 * @param controller
	 *            The controller that will be used for showing a top menu
	 */
	public void setTopMenuViewController(KMViewController controller) {
		_topMenuViewController = controller;
		// The controller must be non-null, because its view is added right away.
		getView().addView(_topMenuViewController.getView());
		autosize();
	}

	/**
	 * @return The top menu controller for the menu
	 */
	public KMViewController getTopMenuViewController() {
		return _topMenuViewController;
	}

	/**
	 * @return True if we prepared successfully, false otherwise
	 */
	public boolean prepare() {
		// One-time setup: only the content view is linked to drags, vertical movement is blocked
		// and horizontal snapping is on.
		if (_prepared == false) {
			_linkViews = new ArrayList<KMViewLayout>();

			if (_contentViewController != null) {
				_linkViews.add(_contentViewController.getView());
			}
			_blockY = true;
			_stickToX = true;
			_topMenuAnimating = false;

			_prepared = true;
		}

		// The bounds are rebuilt on every call, so a left menu width that was 0 before layout is
		// picked up later. The right bound is only set during a drag.
		_maxPoint = new Point(0, 0);
		_minPoint = new Point(0, 0);
		if (_leftMenuViewController != null) {
			_maxPoint = new Point(_leftMenuViewController.getView().getWidth(), 0);
		}
		if (_rightMenuViewController != null) {
			// The right menu bounds are set while dragging
		}
		// After the first call this always returns true, so callers never skip their work because
		// of it.
		return _prepared;
	}

	/**
	 * Hook called after the show menu animation; currently does nothing.
	 */
	@SuppressWarnings("unused")
	private void didFinishShowingMenu() {
		// Empty template method
	}

	/**
	 * Show the menu.
	 */
	public void showMenu() {
		if (prepare()) {
			// In landscape with menuAlwaysOpenInLandscape, autosize lays the menu out permanently,
			// so show and hide do nothing.
			if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
			 	StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape() != true) {
				// Resetting to NOT_MOVED keeps the toggle methods working after a drag has set a
				// side.
				_menuState = MenuState.NOT_MOVED;

				if (_leftMenuViewController != null) {
					// A positive destination slides the content right to reveal the left menu.
					// showRightMenu uses the negative right-menu width.
					moveHeadingWithContent(_leftMenuViewController.getView().getWidth());
				}
			}
		}
	}

	/**
	 * If there is a right menu then this will show it.
	 */
	public void showRightMenu() {
		if (prepare()) {
			if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
			 	StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape() != true) {
				_menuState = MenuState.NOT_MOVED;

				if (_rightMenuViewController != null) {
					moveHeadingWithContent(-_rightMenuViewController.getView().getWidth());
				}
			}
		}
	}

	/**
	 * Hook called after the hide menu animation; currently does nothing.
	 */
	@SuppressWarnings("unused")
	private void didFinishHidingMenu() {
		// Empty template method
	}

	/**
	 * This hides the menu by sliding the content back into place.
	 */
	public void hideMenu() {
		if (prepare()) {
			if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
			 	StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape() != true) {
				_menuState = MenuState.NOT_MOVED;

				moveHeadingWithContent(0);
			}
		}
	}

	/**
	 * Returns a bool indicating whether or not the menu is currently showing
	 * 
	 * @return True if the menu is showing, false otherwise
	 */
	public boolean isMenuShowing() {
		boolean isShowing = false;

		// Any non-zero content left margin counts as showing, on either side. This requires a
		// content controller once prepared with a menu.
		if (_prepared && (_leftMenuViewController != null || _rightMenuViewController != null)) {
			int xPoint = ((KMViewLayout.LayoutParams) _contentViewController.getView().getLayoutParams()).leftMargin;
			if (xPoint > 0 || xPoint < 0) {
				isShowing = true;
			}
		}

		return isShowing;
	}

	/**
	 * If there is a left menu configured then this method toggles it.
	 */
	public void toggleMenu() {
		toggleLeftMenu();
	}

	/**
	 * If there is a left menu configured then this method toggles it.
	 */
	public void toggleLeftMenu() {
		// The toggle is ignored while a drag has left the state at OPEN_LEFT or OPEN_RIGHT.
		// showMenu and hideMenu reset it.
		if (_menuState == MenuState.NOT_MOVED) {
			if (isMenuShowing()) {
				hideMenu();
			}
			else {
				showMenu();
			}
		}
	}

	/**
	 * If there is a right menu configured then this method toggles it.
	 */
	public void toggleRightMenu() {
		if (_menuState == MenuState.NOT_MOVED) {
			// Hides whichever side is currently open, not only the right one.
			if (isMenuShowing()) {
				hideMenu();
			}
			else {
				showRightMenu();
			}
		}
	}

	/**
	 * When moving the View Frame this will ensure that we aren't going too far
	 * in any direction.
	 * 
	 * @param viewGroup
	 *            Any KMViewLayout that we want to move.
	 * @param deltaX
	 *            The amount of change in the X direction
	 * @param deltaY
	 *            The amount of change in the Y direction
	 * @param ending
	 *            Whether or not we are just doing the normal dragging, or
	 *            whether we are doing the ending of the touch
	 * @param animated
	 *            When making this last change whether we should animate it or
	 *            not
	 */
	public void moveViewFrame(KMViewLayout viewGroup, int deltaX, int deltaY, boolean ending, boolean animated) {

		if (viewGroup.getParent() == null) {
			return;
		}

		// Clear the stick flags while recursing so the recursive call moves
		// the view freely

		if (_stickToX && !ending) {
			// The stick flag is cleared only for this nested call, so during a drag the view
			// follows the finger with clamping but no snapping; the flag is restored before the
			// check below.
			_stickToX = false;
			moveViewFrame(viewGroup, deltaX, deltaY, false, false);
			_stickToX = true;
		}

		if (_stickToY && !ending) {
			_stickToY = false;
			moveViewFrame(viewGroup, deltaX, deltaY, false, false);
			_stickToY = true;
		}

		// With a stick flag set, a non-ending call stops here because the nested call has already
		// moved the view. Only the ending pass goes on to snap to a bound.
		if (_stickToX || _stickToY) {
			if (!ending) {
				return;
			}
		}

		KMViewFrame viewFrame = viewGroup.getFrame();

		// This is a new LayoutParams built from the current frame, so the view's own params stay
		// untouched until setTopMargin or setLeftMargin is called below.
		KMViewLayout.LayoutParams viewLayoutParams = new KMViewLayout.LayoutParams(viewFrame.getWidth(), viewFrame.getHeight());
		viewLayoutParams.leftMargin = viewFrame.getLeft();
		viewLayoutParams.topMargin = viewFrame.getTop();

		// Save the original value here (before movement) so the animation
		// duration can be scaled later
		int leftMarginForChecks = viewLayoutParams.leftMargin;

		// prepare sets _blockY, so drags only ever move views horizontally.
		if (!_blockX) {
			viewLayoutParams.leftMargin += deltaX;
			// With bounce-back on, clamping waits until the ending pass so a drag can overshoot;
			// without it every step is clamped.
			if (!_bounceBackX || _bounceBackX && ending) {
				viewLayoutParams = checkPointX(viewLayoutParams);
			}
		}

		if (!_blockY) {
			viewLayoutParams.topMargin += deltaY;
			if (!_bounceBackY || _bounceBackY && ending) {
				viewLayoutParams = checkPointY(viewLayoutParams);
			}
		}

		// Save these values first in case we need to move with the heading,
		// footer, etc.
		int topMargin = viewLayoutParams.topMargin;
		int leftMargin = viewLayoutParams.leftMargin;

		if (!animated) {

			if (_headingViewController != null && StackPileManager.getConfigDelegate().allowSlideHeading()) {
				_headingViewController.getView().setLeftMargin(leftMargin);
			}
			if (_footerViewController != null && StackPileManager.getConfigDelegate().allowSlideFooter()) {
				_footerViewController.getView().setLeftMargin(leftMargin);
			}
			viewGroup.setTopMargin(topMargin);
			viewGroup.setLeftMargin(leftMargin);
		}
		else {

			// Determine how much distance moved in percentage and then scale
			// the duration by it
			double origDistance = Math.abs(Math.abs(leftMarginForChecks) - Math.abs(leftMargin));
			double maxPoint = Math.abs(_maxPoint.x);
			double percentMoved = (origDistance / maxPoint);

			double fullXDuration = 300.0;
			double scaledXDuration = (fullXDuration * percentMoved);

			int animationXDuration = (int) scaledXDuration;

			// Now create the animation and add it to the view
			if (_headingViewController != null && StackPileManager.getConfigDelegate().allowSlideHeading()) {
				MoveAnimation headingMoveAnimation = new MoveAnimation(leftMargin, new KMViewLayout[] { _headingViewController.getView() });
				headingMoveAnimation.setDuration(animationXDuration);
				headingMoveAnimation.setAnimationListener(new AnimationListenerAdapter() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// Commits the final margin so that the layout matches where the animation
						// left the heading.
						_headingViewController.getView().setLeftMargin(leftMargin);
					}
				});
				_headingViewController.getView().startAnimation(headingMoveAnimation);
			}

			if (_footerViewController != null && StackPileManager.getConfigDelegate().allowSlideFooter()) {
				MoveAnimation footerMoveAnimation = new MoveAnimation(leftMargin, new KMViewLayout[] { _footerViewController.getView() });
				footerMoveAnimation.setDuration(animationXDuration);
				footerMoveAnimation.setAnimationListener(new AnimationListenerAdapter() {

					@Override
					public void onAnimationEnd(Animation animation) {
						_footerViewController.getView().setLeftMargin(leftMargin);
					}
				});
				_footerViewController.getView().startAnimation(footerMoveAnimation);
			}

			MoveAnimation contentMoveAnimation = new MoveAnimation(leftMargin, new KMViewLayout[] { viewGroup });
			contentMoveAnimation.setDuration(animationXDuration);
			contentMoveAnimation.setFillEnabled(true);
			contentMoveAnimation.setAnimationListener(new AnimationListenerAdapter() {

				@Override
				public void onAnimationEnd(Animation animation) {
					viewGroup.setLeftMargin(leftMargin);
				}
			});
			viewGroup.startAnimation(contentMoveAnimation);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK removes the pointer index, so secondary-finger down and up events reach the
		// default branch and are ignored.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				onTouchesBegan(v, event);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchesMoved(v, event);
				break;
			case MotionEvent.ACTION_UP:
				onTouchesEnded(v, event);
				break;
			case MotionEvent.ACTION_CANCEL:
				// When the parent takes the event it passes
				// MotionEvent.ACTION_CANCEL so we need to treat this as the
				// end.
				onTouchesEnded(v, event);
				break;
			default:
				break;
		}
		// Returning false lets the view handle the event as well. MOVE and UP events still reach
		// this listener only if something in the view consumes the DOWN.
		return false;
	}

	/**
	 * Handles the begin portion of a touch. The only touches we handle here are
	 * any that touch the heading view controller. If that is the case we either
	 * conditionally capture touches or send them to the HeadingViewController
	 * 
	 * @param view
	 * @param event
	 */
	private void onTouchesBegan(View view, MotionEvent event) {

		_touchInHeadingViewController = false;
		if (!_topMenuAnimating && !_movingHeadingWithContent) {
			// This test uses raw screen coordinates, while the top-menu test below uses
			// coordinates local to the touched view.
			if (isMenuShowing() == true && _contentViewController.getView().isTouchInside((int) event.getRawX(), (int) event.getRawY())) {
				// A touch on the content while the menu is showing closes the
				// menu and is not sent anywhere else
				_menuState = MenuState.NOT_MOVED;
				hideMenu();
			}
			else if (isTopMenuVisible()) {
				// Find out if our touch is inside the top view
				if (_topMenuViewController.getView().isTouchInside((int) event.getX(), (int) event.getY())) {
					_touchHandlingForView = TouchHandlingForView.TOP_MENU_VIEW_CONTROLLER;
					// Moves measure from here, and a release without a move compares against it.
					_touchHistoricPoint = new Point((int) event.getX(), (int) event.getY());
					_touchMovePoint = _touchHistoricPoint;
					_touchStartPoint = _touchHistoricPoint;
				}
			}
			else {
				if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
				 	StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape() == true) {
					// If the menu is open in landscape mode then do nothing
				}
				else {
					// This is set before the heading and enabled-menu checks, so a touch can be
					// marked for the heading while _touchInHeadingViewController stays false and
					// later moves are ignored.
					_touchHandlingForView = TouchHandlingForView.HEADING_VIEW_CONTROLLER;
					// Otherwise we keep moving with the Heading view /
					// controller
					if (_headingViewController != null) {
						// If we have no menu enabled then don't listen to these
						// touches
						if ((_leftMenuEnabled || _rightMenuEnabled) && _headingViewController.getView().getParent() != null) {
							_touchStartPoint = new Point((int) event.getX(), (int) event.getY());
							// Starting the historic point at the down position makes the first
							// move's delta measure from where the finger landed.
							_touchHistoricPoint = _touchStartPoint;
							_lastDelta = new Point(0, 0);
							_menuState = MenuState.NOT_MOVED;

							// Only drags that begin inside the heading may slide the views; see
							// onTouchesMoved and onTouchesEnded.
							_touchInHeadingViewController = _headingViewController.isPointInsideView(_touchStartPoint);
						}
					}
				}
			}
		}
	}

	/**
	 * View is being dragged around
	 * 
	 * @param view
	 * @param event
	 */
	private void onTouchesMoved(View view, MotionEvent event) {

		if (!_topMenuAnimating && !_movingHeadingWithContent) {

			if (_touchHandlingForView == TouchHandlingForView.TOP_MENU_VIEW_CONTROLLER) {
				// Determine how much delta we have through our captured points
				// but need to set the start point first since we have history
				_touchStartPoint = _touchHistoricPoint;
				_touchMovePoint = new Point((int) event.getX(), (int) event.getY());

				// Move the top content as we would the main content view level
				int deltaY = _touchMovePoint.y - _touchStartPoint.y;
				_touchHistoricPoint = _touchMovePoint;

				KMViewLayout.LayoutParams topMenuLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();
				int topMargin = topMenuLayoutParams.topMargin + deltaY;

				// Make sure we don't pull it down too far
				if (topMargin > _yOffset) {
					topMargin = _yOffset;
				}

				topMenuLayoutParams.topMargin = topMargin;
				_topMenuViewController.getView().setLayoutParams(topMenuLayoutParams);
			}
			else {
				if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
				 	StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape() == true) {
					// If the menu is open in landscape mode then do nothing
				}
				else {

					// Only act on drags that started in the heading
					if ((_leftMenuEnabled || _rightMenuEnabled) && _headingViewController != null && _touchInHeadingViewController) {
						if (_headingViewController.getView().getParent() != null) {

							Point oldHistoricPoint = _touchHistoricPoint;
							_touchMovePoint = new Point((int) event.getX(), (int) event.getY());

							// Set our historic point so we know where the touch
							// started again
							_touchHistoricPoint = _touchMovePoint;

							// Determine how much delta we have through our start
							// point
							int touchDeltaStartX = _touchMovePoint.x - _touchStartPoint.x;

							// Determine how much delta we have from the
							// previous touch
							int deltaX = _touchMovePoint.x - oldHistoricPoint.x;
							int deltaY = _touchMovePoint.y - oldHistoricPoint.y;

							// Get our current location
							KMViewLayout.LayoutParams contentViewLayoutParams = (KMViewLayout.LayoutParams) _contentViewController.getView().getLayoutParams();

							// Make sure we only allow valid touch events. We
							// want a left menu if we're
							// at the far left or if we're moving to the right
							if ((touchDeltaStartX > 10 && contentViewLayoutParams.leftMargin >= 0) || contentViewLayoutParams.leftMargin > 0) {
								if (_leftMenuViewController != null) {
									_maxPoint = new Point(_leftMenuViewController.getView().getWidth(), 0);
									_menuState = MenuState.OPEN_LEFT;
								}
							}
							else if ((touchDeltaStartX < -10 && contentViewLayoutParams.leftMargin <= 0) || contentViewLayoutParams.leftMargin < 0) {
								if (_rightMenuViewController != null) {
									// Only x is changed here, so y keeps the value of 0 set by
									// prepare.
									_maxPoint.x = -_rightMenuViewController.getView().getWidth();
									_menuState = MenuState.OPEN_RIGHT;
								}
							}

							// If we're not moving then we shouldn't do
							// anything. We still
							// captured the initial touch though
							if (_menuState != MenuState.NOT_MOVED) {
								// On release, checkPointX reads the last step's direction to
								// decide whether to snap open or closed.
								_lastDelta = new Point(deltaX, deltaY);
								// Now shift all of them over
								for (KMViewLayout linkView : _linkViews) {
									moveViewFrame(linkView, deltaX, deltaY, false, false);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes a touch, settling the top menu or the sliding views.
	 * 
	 * @param view
	 * @param event
	 */
	private void onTouchesEnded(View view, MotionEvent event) {

		if (!_topMenuAnimating && !_movingHeadingWithContent) {
			if (_touchHandlingForView == TouchHandlingForView.TOP_MENU_VIEW_CONTROLLER) {
				// Bounce back to start if we moved down
				int deltaY = _touchMovePoint.y - _touchStartPoint.y;
				// deltaY compares the last move with the historic point. A downward result springs
				// the menu back to fully open; zero or upward hides it.
				if (deltaY > 0) {

					KMViewLayout.LayoutParams topMenuLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();
					// Animate so that the menu bounces back instead of jumping
					TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, _yOffset - topMenuLayoutParams.topMargin);
					moveAnimation.setDuration(300);
					moveAnimation.setFillEnabled(true);
					moveAnimation.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							KMViewLayout.LayoutParams topMenuLayoutParams = (KMViewLayout.LayoutParams) _topMenuViewController.getView().getLayoutParams();
							topMenuLayoutParams.topMargin = _yOffset;
							_topMenuViewController.getView().setLayoutParams(topMenuLayoutParams);

						}
					});

					_topMenuViewController.startAnimation(moveAnimation);
				}
				else {

					hideTopMenu();
				}
			}
			else {
				if (ContextUtils.getInstance().getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
				 	StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape() == true) {
					// If the menu is open in landscape mode then do nothing
				}
				else {
					if (_headingViewController != null && _menuState != MenuState.NOT_MOVED) {
						if (_headingViewController.getView().getParent() != null && _touchInHeadingViewController) {

							for (KMViewLayout linkView : _linkViews) {
								// Zero deltas with ending=true apply only the clamp and the snap,
								// and the animated pass carries each view to the resulting margin.
								moveViewFrame(linkView, 0, 0, true, true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Animate the heading, content and footer to the desired x position
	 * 
	 * @param destinationX
	 */
	private void moveHeadingWithContent(final int destinationX) {

		// Without a heading nothing moves, not even the content.
		if (_headingViewController == null) {
			return;
		}

		// This flag blocks all touch handling until the content animation ends. Only the content
		// listener clears it.
		_movingHeadingWithContent = true;

		// Pin the heading to its current width before animating it
		if (_headingViewController.getView().getWidth() > 0) {
			// Fixes the heading width to its current pixel width before it slides. The check skips
			// this when the view has not been laid out yet and reports a width of 0.
			_headingViewController.getView().setWidth(_headingViewController.getView().getWidth());
		}

		final MoveAnimation headingMoveAnimation = new MoveAnimation(destinationX, new KMViewLayout[] { _headingViewController.getView() });
		headingMoveAnimation.setDuration(300);
		headingMoveAnimation.setAnimationListener(new AnimationListenerAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {
				_headingViewController.getView().setLeftMargin(destinationX);
			}
		});

		final MoveAnimation contentMoveAnimation = new MoveAnimation(destinationX, new KMViewLayout[] { _contentViewController.getView() });
		contentMoveAnimation.setDuration(300);
		contentMoveAnimation.setAnimationListener(new AnimationListenerAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {
				_contentViewController.getView().setLeftMargin(destinationX);
				_movingHeadingWithContent = false;
			}
		});

		final MoveAnimation footerMoveAnimation;
		if (_footerViewController != null) {
			_shouldMoveFooter = true;
			footerMoveAnimation = new MoveAnimation(destinationX, new KMViewLayout[] { _footerViewController.getView() });
			footerMoveAnimation.setDuration(300);
			footerMoveAnimation.setAnimationListener(new AnimationListenerAdapter() {

				@Override
				public void onAnimationEnd(Animation animation) {
					_footerViewController.getView().setLeftMargin(destinationX);
				}
			});
		}
		else {
			_shouldMoveFooter = false;
			footerMoveAnimation = null;
		}

		// Posted to the main looper so that startAnimation runs on the UI thread even when this is
		// called from another thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {

			public void run() {
				_contentViewController.getView().startAnimation(contentMoveAnimation);
				// The content always slides. The heading and footer slide only when the config
				// allows it, although their end listeners are still set.
				if (StackPileManager.getConfigDelegate().allowSlideHeading()) {
					_headingViewController.getView().startAnimation(headingMoveAnimation);
				}
				if (StackPileManager.getConfigDelegate().allowSlideFooter() && _shouldMoveFooter) {
					_footerViewController.getView().startAnimation(footerMoveAnimation);
				}
			}
		});
	}

	/**
	 * Check the x points
	 * 
	 * @param viewLayoutParams
	 * @return
	 */
	private KMViewLayout.LayoutParams checkPointX(KMViewLayout.LayoutParams viewLayoutParams) {
		// For OPEN_LEFT the allowed range is [_minPoint.x, _maxPoint.x] = [0, left menu width]. In
		// NOT_MOVED nothing is clamped.
		switch (_menuState) {
			case OPEN_LEFT:
				if (viewLayoutParams.leftMargin > _maxPoint.x) {
					viewLayoutParams.leftMargin = _maxPoint.x;
				}
				else if (viewLayoutParams.leftMargin < _minPoint.x) {
					viewLayoutParams.leftMargin = _minPoint.x;
				}
				else if (_stickToX) {
					// When snapping, a last step of zero or leftward closes the menu and a
					// rightward step opens it.
					if (_lastDelta.x <= 0) {
						viewLayoutParams.leftMargin = _minPoint.x;
					}
					else if (_lastDelta.x > 0) {
						viewLayoutParams.leftMargin = _maxPoint.x;
					}
				}
				break;
			// For OPEN_RIGHT, _maxPoint.x is the negative right-menu width, so the range is
			// reversed. With a 240 px menu, a margin of -300 becomes -240 and a margin of 20
			// becomes 0.
			case OPEN_RIGHT:
				if (viewLayoutParams.leftMargin < _maxPoint.x) {
					viewLayoutParams.leftMargin = _maxPoint.x;
				}
				else if (viewLayoutParams.leftMargin > _minPoint.x) {
					viewLayoutParams.leftMargin = _minPoint.x;
				}
				else if (_stickToX) {
					// When snapping, a last step of zero or rightward closes the right menu and a
					// leftward step opens it.
					if (_lastDelta.x >= 0) {
						viewLayoutParams.leftMargin = _minPoint.x;
					}
					else if (_lastDelta.x < 0) {
						viewLayoutParams.leftMargin = _maxPoint.x;
					}
				}
			default:
				break;
		}
		return viewLayoutParams;
	}

	/**
	 * Check the y points
	 * 
	 * @param viewLayoutParams
	 * @return
	 */
	private KMViewLayout.LayoutParams checkPointY(KMViewLayout.LayoutParams viewLayoutParams) {
		// prepare and onTouchesMoved leave both y bounds at 0, so any top margin that reaches here
		// ends up as 0.
		if (viewLayoutParams.topMargin > _maxPoint.y) {
			viewLayoutParams.topMargin = _maxPoint.y;
		}
		else if (viewLayoutParams.topMargin < _maxPoint.y) {
			viewLayoutParams.topMargin = _minPoint.y;
		}
		else if (_stickToY) {
			if (_lastDelta.y <= 0) {
				viewLayoutParams.topMargin = _minPoint.y;
			}
			else {
				viewLayoutParams.topMargin = _maxPoint.y;
			}
		}

		return viewLayoutParams;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
	}
}
