package com.quarofen.stackpile.config;

import android.graphics.Rect;

import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.dragtorefresh.WCDragToRefreshView;
import com.quarofen.web.webview.WCWebView;

/**
 * StackPile Configuration Interface.
 */
public interface StackPileConfigDelegate {

    /**
     * Action to perform when an error occurs
     */
    enum StackPileErrorDismissAction {
        /**
         * Reset the cycle (start again)
         */
        RESET,
        /**
         * Retry the action
         */
        RETRY
    }

    /**
     * Where to display the error message.
     */
    enum StackPileErrorDisplay {
        /**
         * Display inside the content area.
         */
        PAGE,
        /**
         * Display in replacements for the content area.
         */
        SCREEN
    }

    /**
     * Defined StackPileNavigation type
     */
    enum StackPileNavigationType {
        /**
         * Pages will slide in the Z-space (deep).
         */
        STACK,
        /**
         * Pages will slide horizontal.
         */
        PANORAMA
    }

    /**
     * StackPile navigation animation type, defining the state when the navigation animate starts.
     */
    enum StackPileNavigationAnimationType {

        /**
         * Animate before loading the website.
         */
        BEFORE_LOADING,

        /**
         * Animate after loading the website.
         */
        AFTER_LOADING
    }

    /**
     * Gives the current configuration.
     *
     * @return Current Stackpile configuration.
     */
    StackPileConfiguration configuration();

    /**
     * Checks whether the StackPile is transparent.
     *
     * @return True if the StackPile is transparent.
     */
    boolean isTransparent();

    /**
     * The initialization of the {@link StackPileViewController} is completed.
     *
     * @param stackpileViewController StackPile instance
     */
    void stackPileViewControllerHasBeenInitialized(StackPileViewController stackpileViewController);

    /**
     * Delay before the busy loading view is removed.
     *
     * @return Delay.
     */
    int busyLoadingRemoveDelay();

    /**
     * Navigation type used in StackPile.
     *
     * @return Navigation Type
     */
    StackPileNavigationType getNavigationType();

    /**
     * Navigation animation type
     *
     * @return Navigation animation type
     */
    StackPileNavigationAnimationType getNavigationAnimationType();

    /**
     * Gets the drag to refresh view.
     *
     * @return Drag to refresh view.
     */
    WCDragToRefreshView getDragToRefreshView();

    /**
     * Configures the web view. You can use this method for additional configuration of the webview.
     *
     * @param webView Web View
     */
    void configureWebView(WCWebView webView);

    /**
     * Checks whether a slide can be displayed at the bottom space.
     *
     * @return Can be shown.
     */
    boolean allowSlideFooter();

    /**
     * Checks whether a slide can be displayed at the top space.
     *
     * @return Can be shown.
     */
    boolean allowSlideHeading();

    /**
     * Checks whether other URLs can be displayed at the StackPile.
     *
     * @return True if other resources can be loaded.
     */
    boolean allowResourceLoading();

    /**
     * View shown when loading a web site fails.
     *
     * @return Error view.
     */
    KMViewLayout errorLoadingView();

    /**
     * Where the error view is displayed.
     *
     * @return Error display.
     */
    StackPileErrorDisplay errorLoadingViewDisplay();

    /**
     * Action to be performed when we click a button on the error display.
     *
     * @return Action to be performed.
     */
    StackPileErrorDismissAction errorLoadingViewDismiss();

    /**
     * Decides whether menus will always be opened in landscape mode.
     *
     * @return The menu is always displayed in landscape mode.
     */
    boolean menuAlwaysOpenInLandscape();

    /**
     * Link navigation or slides linked.
     *
     * @return Allow link.
     */
    boolean allowHashtagNavigation();

    /**
     * Gives the view displayed while a page is loading.
     *
     * @return The busy loading view.
     */
    KMViewLayout busyLoadingView();

    /**
     * Gives the touch frame of the top menu on the content tab.
     *
     * @param tabs Tabs of the StackPile.
     * @return The frame.
     */
    Rect topMenuTouchFrame(KMViewLayout tabs);

    /**
     * Gives the position used for a transparent status bar.
     *
     * @return Position.
     */
    float positionForTransparantStatusBar();

    /**
     * Animates the busy loading view while loading a website.
     */
    void startAnimateBusyLoadingView();

    /**
     * Stops the animation of the busy loading view.
     */
    void stopAnimateBusyLoadingView();

    /**
     * Returns whether the content is shown clipped.
     *
     * @return True if the content is shown clipped.
     */
    boolean showContentClipped();

}
