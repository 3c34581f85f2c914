package com.quarofen.stackpile.controller.component;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.animation.Animation;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.quarofen.core.animation.AnimationListenerAdapter;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewFrame;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.stackpile.controller.page.MoveAnimation;
import com.quarofen.web.webview.WCWebView;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides window.
 */
public class SlideInViewController extends KMViewController implements WCWebViewDelegateInterface {

    /**
     * Stack of open slides.
     */
    private List<SlideViewController> _stack;
    /**
     * Margin from the sides.
     */
    private int _margin;

    /**
     * Counts move-out animations still running. When the last one ends and the count reaches 0,
     * the follow-up step runs. Starting another batch resets the count.
     */
    private int _addAnimationsToComplete = 0;
    /**
     * Same scheme for deleteViewControllersWithAnimation. At 0 the remaining slides are laid out
     * again.
     */
    private int _deleteAnimationsToComplete = 0;

    /**
     * Creates an instance of SlideInViewController.
     *
     * @param margin from the sides size.
     */
    public SlideInViewController(int margin) {
        super(ContextUtils.getInstance().getApplicationContext());

        _margin = margin;
        _stack = new ArrayList();
    }

    /**
     * Gets the active WebView. The active view is the latest view loaded.
     *
     * @return WebView.
     */
    public synchronized WCWebView getActiveWebView() {
        WCWebView result;

        // Returns null when no slide is open. Otherwise it returns the web view of the last slide
        // in _stack.
        if (_stack.size() <= 0) {
            result = null;
        } else {
            int activeWebViewIndex = _stack.size() - 1;
            if (activeWebViewIndex == -1) {
                activeWebViewIndex = 0;
            }

            SlideViewController controller = _stack.get(activeWebViewIndex);
            result = controller.getWebView();
        }

        return result;
    }

    /**
     * Creates a new Slide Window based on a URL.
     *
     * @param completeURL URL
     * @param height      Height in DIPs
     * @param bottomVisibility Bottom visibility of the slide.
     * @param isRoot      Replaces the whole stack with the new slide.
     * @param target      Instance of the opening window.
     */
    public synchronized void createSlideWithURL(String completeURL, int height, int bottomVisibility, boolean isRoot, KMViewController target) {
        createSlideWithURL(completeURL, height, bottomVisibility, isRoot, target, true);
    }

    /**
     * Creates a new Slide Window based on a URL.
     *
     * @param completeURL URL
     * @param height      Height in DIPs
     * @param bottomVisibility Bottom visibility of the slide.
     * @param isRoot      Replaces the whole stack with the new slide.
     * @param target      Instance of the opening window.
     * @param animateHorizontal Moves removed slides out horizontally instead of vertically.
     */
    public synchronized void createSlideWithURL(String completeURL, int height, int bottomVisibility, boolean isRoot, KMViewController target, boolean animateHorizontal) {
        // Creates the slide
        KMViewFrame viewControllerFrame = new KMViewFrame(_margin, 0, DisplayUtils.getDisplayWidth() - (_margin * 2), 0);
        // The slide starts at the bottom edge of the display and is animated up by moveToPoint
        // later. The frame keeps a margin on each side: display 1080, margin 20 gives left 20 and
        // width 1040.
        viewControllerFrame.setTop(DisplayUtils.getDisplayHeight() - 1);
        viewControllerFrame.setHeight(DisplayUtils.dipToPixels(height));

        final SlideViewController newViewController = new SlideViewController();
        newViewController.getView().setFrame(viewControllerFrame);
        // Alpha 0, so whatever lies behind the slide and its web view shows through.
        newViewController.getView().setBackgroundColor(Color.TRANSPARENT);
        newViewController.getWebView().setBackgroundColor(Color.TRANSPARENT);

        newViewController.setBottomVisibility(bottomVisibility);

        // This class receives the web view callbacks. Every handler here is empty, and
        // shouldOverrideUrlLoading returns false for every URL.
        newViewController.getWebView().setDelegate(this);
        newViewController.loadUrl(completeURL);

        // indexOf returns -1 when target is null or not in _stack, which makes newIndex 0.
        int newIndex = _stack.indexOf(target) + 1;

        // Adds this view to the stack.
        if (isRoot || _stack.size() <= 0) {
            if (_stack.size() > 0) {
                // Remove the entire stack
                // A separate list is needed because the loop below removes entries from _stack.
                List<KMViewController> toDelete = new ArrayList();
                for (int i = 0; i < _stack.size(); i++) {
                    final SlideViewController slideViewController = _stack.get(i);
                    toDelete.add(slideViewController);
                }

                // Deletes the context and build new context
                _addAnimationsToComplete = toDelete.size();
                for (final KMViewController moveViewController : toDelete) {
                    KMViewFrame newFrame = moveViewController.getView().getFrame();
                    if (animateHorizontal) {
                        // With animateHorizontal the slide leaves to the right, because its left edge is
                        // set to the container width. Otherwise it leaves downward.
                        newFrame.setLeft(getView().getWidth());
                    } else {
                        newFrame.setTop(getView().getHeight());
                    }

                    MoveAnimation moveAnimation = new MoveAnimation(newFrame.getLeft(), newFrame.getTop(), moveViewController.getView());
                    moveAnimation.setDuration(250);
                    moveAnimation.setAnimationListener(new AnimationListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            moveViewController.removeFromParent();

                            _addAnimationsToComplete--;
                            if (_addAnimationsToComplete == 0) {
                                getView().addView(newViewController.getView());

                                // Example: display height 1920 and dipToPixels(height - _margin)
                                // returning 760 give a target top of 1160.
                                float newY = DisplayUtils.getDisplayHeight() - DisplayUtils.dipToPixels(height - _margin);
                                moveToPoint(newViewController, newY, true);
                            }
                        }
                    });

                    moveViewController.getView().startAnimation(moveAnimation);
                    // Removed at once, before the animation ends. _stack therefore holds only the
                    // new slide right away, even though that slide is not attached until the
                    // animations finish.
                    _stack.remove(moveViewController);

                }

                _stack.add(newViewController);

            } else {
                getView().addView(newViewController.getView());
                _stack.add(newViewController);

                final float newY = DisplayUtils.getDisplayHeight() - DisplayUtils.dipToPixels(height - _margin);

                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one. The move starts 100 ms after the view is added.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ContextUtils.getInstance().runOnUiThread(new Runnable() {

                            public void run() {
                                moveToPoint(newViewController, newY, true);
                            }
                        });
                    }
                }, 100);
            }
        } else {
            // Opened from a slide below the top one: the slides above the opener close first.
            if (target != null && _stack.size() > 1 && newIndex < _stack.size()) {
                close(animateHorizontal, _stack.get(newIndex));
            }

            getView().addView(newViewController.getView());
            _stack.add(newViewController);

            final float newY = DisplayUtils.getDisplayHeight() - DisplayUtils.dipToPixels(height - _margin);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ContextUtils.getInstance().runOnUiThread(new Runnable() {

                        public void run() {
                            moveToPoint(newViewController, newY, true);
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Closes from the selected view to the end of the stack.
     *
     * @param animateHorizontal Moves the slides out horizontally instead of vertically.
     * @param forSlideDocument First slide to close.
     */
    public synchronized void close(boolean animateHorizontal, KMViewController forSlideDocument) {
        List<SlideViewController> controllersToDelete = new ArrayList();

        // -1 when forSlideDocument is not in _stack. The loop then collects nothing and no slide
        // is closed.
        int index = _stack.indexOf(forSlideDocument);

        // Collects the given slide and every slide opened after it.
        while (index <= _stack.size() - 1 && index >= 0) {
            SlideViewController controller = _stack.get(index);
            controllersToDelete.add(controller);

            index++;
        }

        deleteViewControllersWithAnimation(animateHorizontal, controllersToDelete);
    }

    /**
     * Closes all created slidewindows.
     *
     * @param animateHorizontal Moves the slides out horizontally instead of vertically.
     */
    public synchronized void closeAll(boolean animateHorizontal) {
        // A copy, since the deletion removes the slides from the stack
        deleteViewControllersWithAnimation(animateHorizontal, new ArrayList<SlideViewController>(_stack));
    }

    /**
     * Shows a specific window with animation.
     *
     * @param controller Window to display.
     * @param animated   Unused; the move is always animated.
     */
    public synchronized void show(final SlideViewController controller, boolean animated) {
        KMViewFrame newFrame = controller.getView().getFrame();
        // The slide's bottom ends _margin above the container bottom. Example: container 1920,
        // slide 800, margin 20 gives top 1100.
        newFrame.setTop(getView().getHeight() - controller.getView().getHeight() - _margin);
        newFrame.setLeft(_margin);

        MoveAnimation moveAnimation = new MoveAnimation(newFrame.getLeft(), newFrame.getTop(), controller.getView());
        moveAnimation.setDuration(250);
        controller.getView().startAnimation(moveAnimation);
    }

    /**
     * Hides a specific window with animation, leaving its bottom visibility shown.
     *
     * @param controller Window to hide.
     * @param animated   Unused; the move is always animated.
     */
    public synchronized void hide(final SlideViewController controller, boolean animated) {
        KMViewFrame newFrame = controller.getView().getFrame();
        // Only bottomVisibility pixels stay on screen. Example: container 1920 and visibility 120
        // give top 1800.
        newFrame.setTop((int) (getView().getHeight() - controller.getBottomVisibility()));
        newFrame.setLeft(_margin);

        MoveAnimation moveAnimation = new MoveAnimation(newFrame.getLeft(), newFrame.getTop(), controller.getView());
        moveAnimation.setDuration(250);
        controller.getView().startAnimation(moveAnimation);
    }

    /**
     * Moves the window to the selected vertical position.
     *
     * @param controller Controller
     * @param newTop     New top position
     * @param animated   With animations.
     */
    public synchronized void moveToPoint(final SlideViewController controller, float newTop, boolean animated) {
        // Only the top changes; left, width and height are kept. animated true animates over 250
        // ms, false sets the frame at once.
        KMViewFrame newFrame = controller.getView().getFrame();
        newFrame.setTop((int) newTop);

        if (animated) {
            MoveAnimation moveAnimation = new MoveAnimation(newFrame.getLeft(), newFrame.getTop(), controller.getView());
            moveAnimation.setDuration(250);
            controller.getView().startAnimation(moveAnimation);
        } else {
            controller.getView().setFrame(newFrame);
        }
    }

    /**
     * Deletes the view with animation.
     *
     * @param animateHorizontal Moves the slides out horizontally instead of vertically.
     * @param viewControllers List of views to be deleted.
     */
    public synchronized void deleteViewControllersWithAnimation(boolean animateHorizontal, final List<SlideViewController> viewControllers) {
        // Set before the loop, because each animation end decrements it on the UI thread.
        _deleteAnimationsToComplete = viewControllers.size();
        for (final KMViewController moveViewController : viewControllers) {
            KMViewFrame newFrame = moveViewController.getView().getFrame();
            if (animateHorizontal) {
                newFrame.setLeft(getView().getWidth());
            } else {
                newFrame.setTop(getView().getHeight());
            }

            final KMViewFrame applyViewFrame = newFrame;

            ContextUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MoveAnimation moveAnimation = new MoveAnimation(applyViewFrame.getLeft(), applyViewFrame.getTop(), moveViewController.getView());
                    moveAnimation.setDuration(250);
                    moveAnimation.setAnimationListener(new AnimationListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            moveViewController.removeFromParent();

                            _deleteAnimationsToComplete--;
                            if (_deleteAnimationsToComplete == 0) {
                                // The remaining slides are stacked so that each later slide's
                                // bottom sits higher by the bottom visibilities of the earlier
                                // ones. Example: container 1920, margin 20, visibility 100,
                                // heights 800 and 600 give tops 1100 and 1200, with bottoms at
                                // 1900 and 1800.
                                int marginToMove = _margin;

                                for (SlideViewController controller : _stack) {
                                    float newY = getView().getHeight() - controller.getView().getHeight() - marginToMove;
                                    marginToMove = (int) (marginToMove + controller.getBottomVisibility());

                                    moveToPoint(controller, newY, true);
                                }

                            }
                        }
                    });

                    moveViewController.getView().requestLayout();
                    moveViewController.getView().startAnimation(moveAnimation);
                }
            });

            // Removal from _stack happens at once, on the calling thread. The list passed in must
            // not be _stack itself, or iterating it throws ConcurrentModificationException.
            _stack.remove(moveViewController);
        }
    }

    /**
     * Resizes the slides to the display size.
     *
     * @param rootFrame New size.
     */
    public synchronized void updateFrame(KMViewLayout.LayoutParams rootFrame) {
        for (SlideViewController controller : _stack) {
            // Every slide gets the full display size, which drops the side margins set at
            // creation.
            controller.getView().setWidth(DisplayUtils.getDisplayWidth());
            controller.getView().setHeight(DisplayUtils.getDisplayHeight());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    @Override
    public void onPageStartAsync(WebView webView) {

    }

    @Override
    public void onPageFinishAsync(WebView webView) {

    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {

    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {

    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onPageFinished(WebView webView, String url) {

    }
}
