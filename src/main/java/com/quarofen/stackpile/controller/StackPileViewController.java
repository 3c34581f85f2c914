/*
 * Builds and drives a web-view based app shell: optional header, footer and left, right and top
 * menu web views around a content area, a map of SPPageController instances used as content tabs,
 * and panel, slide-in, popup, setup and error overlays stacked above them. The constructor
 * registers this controller with the module storage, the notification center, the push
 * notification manager and the lifecycle interceptors, then either shows a setup page or runs
 * performSetup. onPageFinished waits until every configured header, footer and menu page has
 * loaded, then shows the landing tab and fits the header and footer to their content. autosize
 * recomputes _stackFrame from the content view and pushes it to every tab and overlay. Device
 * tokens and push notifications are flagged first and delivered to the web views once the view is
 * attached and the active content page has finished loading.
 */
package com.quarofen.stackpile.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.utils.OnBackButtonInterceptor;
import com.quarofen.core.touch.utils.OnPauseInterceptor;
import com.quarofen.core.touch.utils.OnResumeInterceptor;
import com.quarofen.core.touch.utils.OnStopInterceptor;
import com.quarofen.core.touch.utils.ViewUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewFrame;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.core.touch.view.KMViewLayoutInterface;
import com.quarofen.core.utils.DateUtils;
import com.quarofen.pushnotifications.PushNotificationManager;
import com.quarofen.stackpile.StackPileManager;
import com.quarofen.stackpile.config.StackPileConfigDelegate;
import com.quarofen.stackpile.config.StackPileEventDelegate;
import com.quarofen.stackpile.controller.component.SlideInViewController;
import com.quarofen.stackpile.controller.page.SPPageController;
import com.quarofen.stackpile.controller.page.SPPageControllerDelegate;
import com.quarofen.stackpile.controller.page.element.SPElementController;
import com.quarofen.stackpile.tab.panel.PanelViewController;
import com.quarofen.stackpile.tab.panel.PanelWebViewController;
import com.quarofen.stackpile.tab.popup.StackPilePopupViewController;
import com.quarofen.stackpile.tab.popup.StackPilePopupViewControllerInterface;
import com.quarofen.web.bridge.WCModuleStorage;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;
import com.quarofen.web.webview.WCWebViewController;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * StackPileViewController provides an implementation that handles the menu structure as well as displaying content elements (ElementControllers) on the screen
 *
 */
public class StackPileViewController extends StackPileMenuViewController implements WCWebViewDelegateInterface, WebCoreModule, SPPageControllerDelegate, StackPilePopupViewControllerInterface,
                                                                                    OnBackButtonInterceptor, OnResumeInterceptor, OnPauseInterceptor,
                                                                                    OnStopInterceptor {

    /* private */
    private WCWebViewController _headingWebViewController;

    private WCWebViewController _leftMenuWebViewController;

    private WCWebViewController _rightMenuWebViewController;

    private WCWebViewController _topMenuWebViewController;

    /**
     * The page controller whose view is shown in the content view. Push data, onPageAppear,
     * lifecycle calls, back navigation and openLink all go to its active web view, so many methods
     * assume it is non-null once the first tab has been shown.
     */
    private SPPageController _currentTabController;

    /**
     * Set to the outgoing controller at the start of every _showPageController call, even when the
     * same controller is shown again, and cleared by the memory warning handler.
     */
    private SPPageController _previousTabController;

    /**
     * Content tabs keyed by request.getUri().toString(). getOrCreateTabController is the only
     * place that adds entries. Entries are removed when a tab is marked destroy-on-next-launch,
     * replaced by openNewContentTab or menuLinkResetCurrent, or dropped on a memory warning.
     */
    private Map<String, SPPageController> _tabControllers;

    private PanelViewController _panelViewController;

    private SlideInViewController _slideInViewController;

    private WCWebViewController _footerWebViewController;

    /**
     * Width and height copied from the content view's layout params. updateFrame hands it to every
     * tab and to the slide-in controller, and autosize uses it for the panel height.
     */
    private KMViewLayout.LayoutParams _stackFrame;

    /**
     * Latch set by showContentTab. onPageFinished shows the landing tab only while it is still
     * false, so later header or menu reloads never replace a tab that is already open.
     */
    private boolean _firstContentTabShown;

    /**
     * Makes performSetup run once. retryAfterMajorError clears it so the chrome web views can be
     * built again.
     */
    private boolean _setupPerformed;

    /**
     * Held weakly, so get() can return null once the delegate has been collected. Every internal
     * use checks for that, but getDelegate passes the null on to the caller.
     */
    private WeakReference<StackPileViewControllerDelegate> _delegate;

    private StackPilePopupViewController _popupViewController;

    private WCWebViewController _setupWebViewController;

    private WCWebViewController _errorWebViewController;

    private CompletionHandler<Void> _onSetupDoneLoading;

    private CompletionHandler<Void> _onDoneLoading;
    /**
     * Reentrancy guard for showPane. It is cleared in a finally block, so an exception while
     * building a slide cannot leave panels blocked.
     */
    private boolean _paneIsChanging;

    /**
     * One-time latch. The first finished load of an attached page controller removes its loading
     * indicator, tells the delegate that setup has finished, and fires _onDoneLoading.
     */
    private boolean _pageControllerLoaded;

    /**
     * Set as an observer of device token changes. It raises the pending flag before it tries to
     * deliver. If the view is detached or the page is still loading, the flag stays set and
     * pageControllerDidFinishLoad tries again later. The result argument is ignored, and the token
     * is read again from the manager.
     */
    public CompletionHandler<String> pushNotificationDeviceTokenChanged = new CompletionHandler<String>() {
        @Override
        public void onCompletion(String result, Exception exception) {
            _communicateDeviceTokenWhenPossible = true;
            checkToCommunicateLatestDeviceToken();
        }
    };

    /**
     * Works like the device token handler, but for the active push notification. The notification
     * is read from the manager at delivery time rather than taken from the callback.
     */
    public CompletionHandler<String> pushNotificationReceived = new CompletionHandler<String>() {
        @Override
        public void onCompletion(String result, Exception exception) {
            _communicatePushNotificationWhenPossible = true;
            checkToCommunicateLatestPushNotification();
        }
    };

    /**
     * Set when onResume arrives while the view is detached or no tab exists yet.
     * onAttachedToWindow then replays onResume.
     */
    private boolean _callOnResumeOnAppear;

    private boolean _communicateDeviceTokenWhenPossible;
    private boolean _communicatePushNotificationWhenPossible;
    /**
     * Holds the tab being reset by menuLinkResetComing until its reset finishes and the tab is
     * shown.
     */
    private SPPageController _comingTabController;
    /**
     * While true, onPageFinished ignores every page load. Only retryAfterMajorError clears it.
     */
    private boolean _majorErrorOccurred = false;
    /**
     * Time of the last accepted retry. Further retries within 1500 ms of it are ignored.
     */
    private Date _lastMajorErrorRetry;

    /**
     * Registered for the "STACKPILE_RESET" notification and unregistered in destroy. The
     * notification payload is ignored.
     */
    public CompletionHandler<String> resetFromNotification = new CompletionHandler<String>() {
        @Override
        public void onCompletion(String result, Exception exception) {
            reset();
        }
    };
    /**
     * Time of the last accepted createSlide call. Calls that DateUtils reports as within the
     * interval 2 of it are dropped. null means no slide has been created yet.
     */
    private Calendar _slideCreateDate = null;

    /**
     * Constructor
     *
     * @param configDelegate  StackPileConfigDelegate that will be used to customize the app
     * @param eventDelegate   StackPileEventDelegate that will be used to handle different events that occur
     * @param delegate        StackPileViewControllerDelegate that will implemented on the activity that calls the StackPile
     */
    public StackPileViewController(StackPileConfigDelegate configDelegate, StackPileEventDelegate eventDelegate, StackPileViewControllerDelegate delegate) {
        super();

        // Only a weak reference is kept, so this controller does not keep the calling activity's
        // delegate alive.
        _delegate = new WeakReference<StackPileViewControllerDelegate>(delegate);

        // Each delegate is stored on the shared manager before its initialized callback runs, so
        // the callback can already reach it through StackPileManager.
        StackPileManager.getDefaultManager().setStackPileConfigDelegate(configDelegate);

        configDelegate.stackPileViewControllerHasBeenInitialized(this);

        StackPileManager.getDefaultManager().setStackPileEventDelegate(eventDelegate);

        eventDelegate.stackPileViewControllerHasBeenInitialized(this);

        // Registers this instance as a web bridge module under the name "StackPile". destroy does
        // not remove this registration.
        WCModuleStorage.getDefaultStorage().addModule(this, "StackPile");

        // toggleMenu is a handler declared in StackPileMenuViewController. Both registrations are
        // undone in destroy.
        SimpleNotificationCenter.getInstance().register(this.toggleMenu, "ToggleMenuNotification");
        SimpleNotificationCenter.getInstance().register(this.resetFromNotification, "STACKPILE_RESET");

        // The map is created before setup and before any showContentTab call, because both paths
        // below can reach code that reads it.
        _tabControllers = new HashMap<String, SPPageController>();

        this.getView().setBackgroundColor(Color.WHITE);

        if (configDelegate.isTransparent()) {
            this.getView().setBackgroundColor(Color.TRANSPARENT);
        }

        // Show either set up resource or load normal flow
        String setupResource = StackPileManager.getDefaultManager().setupResource();
        // With a setup resource, the setup page is shown and performSetup waits until that page
        // navigates (see shouldOverrideUrlLoading). Without one, the header, footer and menus
        // start loading at once.
        if (StringUtils.isNotEmpty(setupResource)) {
            this.showSetup(setupResource);
        } else {
            this.performSetup();
        }

        // Add initial content view controller
        KMViewController contentViewController = new KMViewController(ContextUtils.getInstance().getApplicationContext());
        if (StackPileManager.getConfigDelegate().isTransparent()) {
            contentViewController.getView().setBackgroundColor(Color.TRANSPARENT);
        } else {
            contentViewController.getView().setBackgroundColor(Color.WHITE);
        }
        this.setContentViewController(contentViewController);

        // Register lifecycle and back button interceptors with ContextUtils
        ContextUtils.getInstance().addOnResumeInterceptor(this);
        ContextUtils.getInstance().addOnPauseInterceptor(this);
        ContextUtils.getInstance().addOnStopInterceptor(this);
        ContextUtils.getInstance().addOnBackButtonInterceptor(this);

        // Show content tab at landing page only if no header, footer, or menu configured
        if (!StackPileManager.getDefaultManager().hasHeader() && !StackPileManager.getDefaultManager().hasFooter() &&
                !StackPileManager.getDefaultManager().hasLeftMenu() && !StackPileManager.getDefaultManager().hasRightMenu() &&
                !StackPileManager.getDefaultManager().hasTopMenu()) {

            // The first autosize sizes the content view, so the frame below reads real layout
            // params. The second autosize, after the tab is shown, pushes that frame to the new
            // tab.
            this.autosize();

            this._stackFrame = new KMViewLayout.LayoutParams(this.getContentViewController().getView().getLayoutParams().width,
                                                this.getContentViewController().getView().getLayoutParams().height);

            if (eventDelegate.stackPileViewControllerShouldShowContentTab()) {
                this.showContentTab(StackPileManager.getDefaultManager().retrieveLandingRequest());
                this.autosize();
            }
        }

        // One handler serves both memory levels. Each level drops every tab except the current
        // one.
        SimpleNotificationCenter.getInstance().register(this.memoryWarning, "MEMORY_MANAGER_WARNING");
        SimpleNotificationCenter.getInstance().register(this.memoryWarning, "MEMORY_MANAGER_CRITICAL");

        // A token or notification that already exists when the controller is built is queued
        // through the same handlers. It is delivered once a page has finished loading.
        String deviceToken = PushNotificationManager.getDefaultManager().getDeviceToken();
        if (StringUtils.isNotEmpty(deviceToken)) {
            this.pushNotificationDeviceTokenChanged.onCompletion(deviceToken, null);
        }

        Map<String, Object> notification = PushNotificationManager.getDefaultManager().getActivePushNotificationAsMap();
        if (notification != null) {
            this.pushNotificationReceived.onCompletion(null, null);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Runs every time the view is attached to a window.
        super.onAttachedToWindow();

        // Each handler is removed before it is observed again, so every attach pairs with one new
        // registration instead of adding to earlier ones.
        PushNotificationManager.getDefaultManager().stopObservingDeviceToken(this.pushNotificationDeviceTokenChanged);
        PushNotificationManager.getDefaultManager().observeDeviceToken(this.pushNotificationDeviceTokenChanged);

        PushNotificationManager.getDefaultManager().stopObservingActivePushNotification(this.pushNotificationReceived);
        PushNotificationManager.getDefaultManager().observeActivePushNotification(this.pushNotificationReceived);

        // Replays an onResume that arrived while the view was detached or had no tab.
        if (_callOnResumeOnAppear) {
            this.onResume();
        }
    }

    /**
     * autosize runs first, so the panel math below reads the content width for the new
     * orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        this.autosize();

        // Update main content panel's frame
        if (_panelViewController != null) {
            // Keeps the panel right-aligned in the content view. For example, content width 1080
            // and panel width 400 give a left margin of 680. The height follows the content frame.
            KMViewLayout.LayoutParams lParams = (KMViewLayout.LayoutParams) _panelViewController.getView().getLayoutParams();
            lParams.leftMargin = this.getContentViewController().getView().getLayoutParams().width - _panelViewController.getView().getWidth();
            lParams.height = this.getContentViewController().getView().getFrame().getHeight();
            _panelViewController.getView().setLayoutParams(lParams);
            _panelViewController.autosize();
        }

        // Orientations other than landscape and portrait send an empty string to the pages.
        String orientation = "";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "portrait";
            // In portrait, the menu is closed when the config asks for it to stay open only in
            // landscape.
            if (StackPileManager.getConfigDelegate().menuAlwaysOpenInLandscape()) {
                this.hideMenu();
            }
        }

        // The orientation goes to the active content page and to each header, footer and menu page
        // that exists. Null entries in the array are skipped.
        if (_currentTabController != null) {
            WCWebView activeWebView = _currentTabController.getActiveWebView();
            if (activeWebView != null) {
                activeWebView.call("window.onOrientationChange", orientation);
            }
        }

        for (WCWebViewController webViewController : new WCWebViewController[] { _headingWebViewController, _footerWebViewController,
                                                                                _leftMenuWebViewController, _rightMenuWebViewController,
                                                                                _topMenuWebViewController }) {
            if (webViewController != null) {
                WCWebView webView = webViewController.getWebView();
                if (webView != null) {
                    webView.call("window.onOrientationChange", orientation);
                }
            }
        }
    }

    /**
     * Delivers only when a token is pending, the view is attached, a tab exists and its active
     * page has finished loading. Otherwise the flag stays set for the next
     * pageControllerDidFinishLoad.
     */
    public void checkToCommunicateLatestDeviceToken() {
        if (_communicateDeviceTokenWhenPossible && this.getView().getParent() != null && _currentTabController != null) {
            WCWebView activeWebView = _currentTabController.getActiveWebView();
            if (activeWebView != null && !activeWebView.isLoading()) {
                // The token is read again from the manager, so the latest value is sent even if
                // several changes arrived while delivery was pending. An empty token leaves the
                // flag set.
                String deviceToken = PushNotificationManager.getDefaultManager().getDeviceToken();
                if (StringUtils.isNotEmpty(deviceToken)) {
                    this.communicateDeviceToken(deviceToken);
                }
            }
        }
    }

    /**
     * communicate the push notification device token to the currently active content webview tab and the header, footer and menu webviews
     * @param deviceToken token to communicate through various WebViews
     */
    public void communicateDeviceToken(String deviceToken) {
        // Requires _currentTabController to be non-null. The check method guarantees this before
        // it calls here.
        WCWebView activeWebView = _currentTabController.getActiveWebView();

        if (activeWebView != null) {
            activeWebView.call("window.onDeviceToken", deviceToken);
        }

        for (WCWebViewController webViewController : new WCWebViewController[] { _headingWebViewController, _footerWebViewController,
                                                                                _leftMenuWebViewController, _rightMenuWebViewController,
                                                                                _topMenuWebViewController }) {
            if (webViewController != null) {
                WCWebView webView = webViewController.getWebView();
                if (webView != null) {
                    webView.call("window.onDeviceToken", deviceToken);
                }
            }
        }

        // Cleared after one delivery pass, whether or not any web view existed to receive the
        // token.
        _communicateDeviceTokenWhenPossible = false;
    }

    public void checkToCommunicateLatestPushNotification() {
        if (_communicatePushNotificationWhenPossible && this.getView().getParent() != null && _currentTabController != null) {
            WCWebView activeWebView = _currentTabController.getActiveWebView();
            if (activeWebView != null && !activeWebView.isLoading()) {
                Map<String, Object> notification = PushNotificationManager.getDefaultManager().getActivePushNotificationAsMap();
                if (notification != null) {
                    this.communicatePushNotification(notification);
                }
            }
        }
    }

    /**
     * communicate a received push notification as JSON to the currently active content webview tab and the header, footer and menu webviews
     * @param notification Map of key / values for the contents of a received push notification
     */
    public void communicatePushNotification(Map<String, Object> notification) {
        // The notification map is turned into JSON once, and that string goes to every receiving
        // page.
        String notificationJson = QuarofenGsonNamingStrategy.getGson().toJson(notification);

        WCWebView activeWebView = _currentTabController.getActiveWebView();

        if (activeWebView != null) {
            activeWebView.call("window.onPushNotification", notificationJson);
        }

        for (WCWebViewController webViewController : new WCWebViewController[] { _headingWebViewController, _footerWebViewController,
                                                                                _leftMenuWebViewController, _rightMenuWebViewController,
                                                                                _topMenuWebViewController }) {
            if (webViewController != null) {
                WCWebView webView = webViewController.getWebView();
                if (webView != null) {
                    webView.call("window.onPushNotification", notificationJson);
                }
            }
        }

        // Cleared after delivery, so the same notification is not sent again until the handler
        // fires once more.
        _communicatePushNotificationWhenPossible = false;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each bringChildToFront puts its view above all earlier ones. From bottom to top the
        // order ends as content, heading, footer, panel, slide-in, popup, setup and error, so the
        // error and setup screens cover everything.
        super.onLayout(changed, l, t, r, b);

        // push content to front
        if (this.getContentViewController() != null) {
            this.getView().bringChildToFront(this.getContentViewController().getView());
        }

        // push heading to front
        if (_headingWebViewController != null) {
            this.getView().bringChildToFront(_headingWebViewController.getView());
        }

        // push footer to front
        if (_footerWebViewController != null) {
            this.getView().bringChildToFront(_footerWebViewController.getView());
        }

        if (_panelViewController != null) {
            this.getView().bringChildToFront(_panelViewController.getView());
        }

        if (_slideInViewController != null) {
            this.getView().bringChildToFront(_slideInViewController.getView());
        }

        if (_popupViewController != null) {
            this.getView().bringChildToFront(_popupViewController.getView());
        }

        if (_setupWebViewController != null) {
            this.getView().bringChildToFront(_setupWebViewController.getView());
        }

        if (_errorWebViewController != null) {
            this.getView().bringChildToFront(_errorWebViewController.getView());
        }
    }

    @Override
    public void autosize() {
        // super.autosize lays out the content view first. The frame below is read from the content
        // view's params after that layout.
        super.autosize();

        // Set up stackframe that is used to size the content UI elements
        if (this.getContentViewController() != null) {
            // Rebuilt on every call, so every tab and overlay gets the content size of the current
            // orientation and footer state.
            _stackFrame = new KMViewLayout.LayoutParams(this.getContentViewController().getView().getLayoutParams().width,
                                           this.getContentViewController().getView().getLayoutParams().height);

            // Every tab in the map gets the new frame, not only the visible one. This runs only
            // once a current tab exists.
            if (_currentTabController != null) {
                for (SPPageController tabController : _tabControllers.values()) {
                    tabController.updateFrame(_stackFrame);
                    for (final WCWebViewController webViewController : tabController.getActiveWebViewControllerStack()) {
                        // Each active web view of every tab is told onAutosize about 100 ms later
                        // on its own thread, after updateFrame has set the new frame. Exceptions
                        // are printed, not propagated.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    if (webViewController != null && webViewController.getWebView() != null) {
                                        webViewController.getWebView().call("onAutosize");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }

            if (_slideInViewController != null) {
                _slideInViewController.updateFrame(_stackFrame);
            }

            // Update main content panel's frame
            if (_panelViewController != null) {
                // Only the panel height is updated here. Its left margin is changed only in
                // onConfigurationChanged.
                KMViewLayout.LayoutParams lParams = (KMViewLayout.LayoutParams) _panelViewController.getView().getLayoutParams();
                lParams.height = _stackFrame.height;
                _panelViewController.getView().setLayoutParams(lParams);
            }
        }

        // Menus are pushed to the back so the content slides over them. Header and footer are
        // brought forward so they stay above the content. Each page is asked to run onAutosize.
        if (_rightMenuWebViewController != null) {
            ViewUtils.sendChildToBack(_rightMenuWebViewController.getView());
            _rightMenuWebViewController.getWebView().call("onAutosize");
        }

        if (_leftMenuWebViewController != null) {
            ViewUtils.sendChildToBack(_leftMenuWebViewController.getView());
            _leftMenuWebViewController.getWebView().call("onAutosize");
        }

        if (_headingWebViewController != null) {
            this.getView().bringChildToFront(_headingWebViewController.getView());
            _headingWebViewController.getWebView().call("onAutosize");
        }

        if (_footerWebViewController != null) {
            this.getView().bringChildToFront(_footerWebViewController.getView());
            _footerWebViewController.getWebView().call("onAutosize");
        }
    }

    /**
     * Called when the header or a side menu page fails to load. The flag set first makes
     * onPageFinished ignore any load that finishes later.
     */
    public void majorError() {
        _majorErrorOccurred = true;

        // Dispose of header, footer, and menu webviews
        if (_delegate.get() != null) {
            _delegate.get().stackPileErrorSetup();
        }

        // Each failed or loaded chrome web view is detached and cleared on both this class and the
        // base class, so the menu layout no longer reserves space for it.
        if (_headingWebViewController != null) {
            _headingWebViewController.removeFromParent();
            _headingWebViewController = null;
            this.setHeadingViewController(null);
        }

        if (_footerWebViewController != null) {
            _footerWebViewController.removeFromParent();
            _footerWebViewController = null;
            this.setFooterViewController(null);
        }

        if (_rightMenuWebViewController != null) {
            _rightMenuWebViewController.removeFromParent();
            _rightMenuWebViewController = null;
            this.setRightMenuViewController(null);
        }

        if (_leftMenuWebViewController != null) {
            _leftMenuWebViewController.removeFromParent();
            _leftMenuWebViewController = null;
            this.setLeftMenuViewController(null);
        }

        // An error view detached by an earlier error is re-attached. In every other case a new
        // error page loads from the resource. With no error resource, no error screen is shown.
        String errorResource = StackPileManager.getDefaultManager().startupErrorResource();
        if (StringUtils.isNotEmpty(errorResource)) {
            if (_errorWebViewController != null && _errorWebViewController.getView().getParent() == null) {
                this.getView().addView(_errorWebViewController.getView());
            } else {
                _errorWebViewController = new WCWebViewController(false);
                _errorWebViewController.setDelegate(this);
                _errorWebViewController.loadUrl(errorResource);
                this.getView().addView(_errorWebViewController.getView());
            }
        }
    }

    /**
     * Runs once per _setupPerformed cycle. It starts by telling the delegate, then creates only
     * the web views whose requests or menu flags the manager reports.
     */
    public void performSetup() {
        if (!_setupPerformed) {
            if (_delegate.get() != null) {
                _delegate.get().stackPileStartSetup();
            }

            // Load Footer
            if (StackPileManager.getDefaultManager().retrieveFooterRequest() != null) {
                // The footer and header are given to the base class at once, while the menus are
                // given to it only in onPageFinished. All of them load transparent, with this
                // controller as delegate so their load events come back here.
                _footerWebViewController = new WCWebViewController(true);
                this.setFooterViewController(_footerWebViewController);

                _footerWebViewController.getView().setBackgroundColor(Color.TRANSPARENT);
                _footerWebViewController.getWebView().setBackgroundColor(Color.TRANSPARENT);

                _footerWebViewController.getWebView().forceLayerTypeSoftware();
                _footerWebViewController.setDelegate(this);
                _footerWebViewController.loadRequest(StackPileManager.getDefaultManager().retrieveFooterRequest());
            }

            // Load Header
            if (StackPileManager.getDefaultManager().retrieveHeadingRequest() != null) {
                _headingWebViewController = new WCWebViewController(false);
                this.setHeadingViewController(_headingWebViewController);

                _headingWebViewController.getView().setBackgroundColor(Color.TRANSPARENT);
                _headingWebViewController.getWebView().setBackgroundColor(Color.TRANSPARENT);

                _headingWebViewController.getWebView().forceLayerTypeSoftware();
                _headingWebViewController.setDelegate(this);
                _headingWebViewController.loadRequest(StackPileManager.getDefaultManager().retrieveHeadingRequest());
            }

            // Load left menu
            if (StackPileManager.getDefaultManager().hasLeftMenu()) {
                // Menus start with width 1 and the measured full height. onPageFinished or
                // hideSetup later fits the width to the menu page's content.
                _leftMenuWebViewController = new WCWebViewController(this.getDefaultMenuFrame());
                // setOverScrollMode is only available from API level 9, so older releases skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    _leftMenuWebViewController.setOverScrollMode(View.OVER_SCROLL_NEVER);
                }
                _leftMenuWebViewController.setDelegate(this);
                _leftMenuWebViewController.loadRequest(StackPileManager.getDefaultManager().retrieveLeftMenuRequest());
            }

            // Load right menu
            if (StackPileManager.getDefaultManager().hasRightMenu()) {
                _rightMenuWebViewController = new WCWebViewController(this.getDefaultMenuFrame());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    _rightMenuWebViewController.setOverScrollMode(View.OVER_SCROLL_NEVER);
                }
                _rightMenuWebViewController.setDelegate(this);
                _rightMenuWebViewController.loadRequest(StackPileManager.getDefaultManager().retrieveRightMenuRequest());
            }

            // Load Top Menu
            if (StackPileManager.getDefaultManager().hasTopMenu()) {
                // The top menu starts as a 1x1 frame at x = -300, off screen, until
                // resizeToWebViewContentBounds sizes it to its content.
                KMViewFrame topViewFrame = new KMViewFrame(-300, 0, 1, 1);
                _topMenuWebViewController = new WCWebViewController(topViewFrame);
                _topMenuWebViewController.setDelegate(this);
                _topMenuWebViewController.loadRequest(StackPileManager.getDefaultManager().retrieveTopMenuRequest());

                _topMenuWebViewController.getView().setBackgroundColor(Color.TRANSPARENT);
                _topMenuWebViewController.getWebView().setBackgroundColor(Color.TRANSPARENT);
            }

            // For each allowed host, every chrome web view marks that host as internal and opens
            // other URIs in the browser. With no allowed hosts, none of these settings are
            // applied.
            for (String internalUri : StackPileManager.getDefaultManager().getAllowedHosts()) {
                if (_footerWebViewController != null) {
                    _footerWebViewController.getWebView().setOpenExternalUrisInBrowser(true);
                    _footerWebViewController.getWebView().addInternalUri(internalUri);
                }

                if (_headingWebViewController != null) {
                    _headingWebViewController.getWebView().setOpenExternalUrisInBrowser(true);
                    _headingWebViewController.getWebView().addInternalUri(internalUri);
                }

                if (_leftMenuWebViewController != null) {
                    _leftMenuWebViewController.getWebView().setOpenExternalUrisInBrowser(true);
                    _leftMenuWebViewController.getWebView().addInternalUri(internalUri);
                }

                if (_rightMenuWebViewController != null) {
                    _rightMenuWebViewController.getWebView().setOpenExternalUrisInBrowser(true);
                    _rightMenuWebViewController.getWebView().addInternalUri(internalUri);
                }

                if (_topMenuWebViewController != null) {
                    _topMenuWebViewController.getWebView().setOpenExternalUrisInBrowser(true);
                    _topMenuWebViewController.getWebView().addInternalUri(internalUri);
                }
            }

            _setupPerformed = true;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Any navigation in the setup page starts the real setup. performSetup ignores repeated
        // calls, and the setup page's own navigation still goes ahead because nothing is returned
        // here.
        if (_setupWebViewController != null && webView.equals(_setupWebViewController.getWebView())) {
            this.performSetup();
        }

        if (_leftMenuWebViewController != null) {
            WCWebView leftMenuWebView = _leftMenuWebViewController.getWebView();
            // A menu link is taken over only after the menu page has loaded and has a current URL,
            // so the menu's own first load is not caught. Returning true keeps the menu on its
            // page and opens the link as a content tab.
            if (webView.equals(leftMenuWebView) && !_leftMenuWebViewController.getWebView().isLoading() && StringUtils.isNotEmpty(((WCWebView) webView).getCurrentUrl())) {
                this.openMenuLink(url, (WCWebView) webView);
                return true;
            }
        }

        if (_rightMenuWebViewController != null) {
            WCWebView rightMenuWebView = _rightMenuWebViewController.getWebView();
            if (webView.equals(rightMenuWebView) && !_rightMenuWebViewController.getWebView().isLoading() && StringUtils.isNotEmpty(((WCWebView) webView).getCurrentUrl())) {
                this.openMenuLink(url, (WCWebView) webView);
                return true;
            }
        }

        if (_footerWebViewController != null) {
            WCWebView footerWebView = _footerWebViewController.getWebView();
            // Footer links are handled like menu links. openLink sees the footer web view and
            // opens the link as a content tab.
            if (webView.equals(footerWebView) && !_footerWebViewController.getWebView().isLoading() && StringUtils.isNotEmpty(((WCWebView) webView).getCurrentUrl())) {
                this.openLink(url, false, (WCWebView) webView);
                return true;
            }
        }

        // Navigation in any other web view, including the header, is not overridden and loads in
        // place.
        return false;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Only header, left menu and right menu failures count as major. Errors in the footer, top
        // menu or content pages do nothing here. The !majorError checks stop at the first match.
        boolean majorError = false;

        if (_headingWebViewController != null) {
            majorError = _headingWebViewController.getWebView().equals(webView);
        }

        if (_leftMenuWebViewController != null && !majorError) {
            majorError = _leftMenuWebViewController.getWebView().equals(webView);
        }

        if (_rightMenuWebViewController != null && !majorError) {
            majorError = _rightMenuWebViewController.getWebView().equals(webView);
        }

        if (majorError) {
            this.majorError();
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // After a major error every finished load is ignored until retryAfterMajorError clears the
        // flag.
        if (!_majorErrorOccurred) {
            boolean isContinueLoadingWebView = false;

            // The setup page's callback fires on each of its finished loads. Processing then
            // continues, because the setup page is none of the chrome web views below.
            if (_setupWebViewController != null && webView.equals(_setupWebViewController.getWebView())) {
                if (_onSetupDoneLoading != null) {
                    _onSetupDoneLoading.onCompletion(null, null);
                }
            }

            if (_footerWebViewController != null && _footerWebViewController.getWebView().equals(webView)) {
                isContinueLoadingWebView = true;
            }

            if (_headingWebViewController != null && _headingWebViewController.getWebView().equals(webView)) {
                isContinueLoadingWebView = true;
            }

            if (_leftMenuWebViewController != null && _leftMenuWebViewController.getWebView().equals(webView)) {
                isContinueLoadingWebView = true;

                // The left menu is handed to the base class only after its page has loaded. Its
                // width then fits the content, and its height becomes the display height. Only
                // this callback also calls prepare.
                this.setLeftMenuViewController(_leftMenuWebViewController);
                _leftMenuWebViewController.resizeWidthToWebViewContentBounds(new Runnable() {
                    @Override
                    public void run() {
                        KMViewLayout.LayoutParams viewLayoutParams = (KMViewLayout.LayoutParams) _leftMenuWebViewController.getView().getLayoutParams();
                        viewLayoutParams.height = DisplayUtils.getDisplayHeight();
                        _leftMenuWebViewController.getView().setLayoutParams(viewLayoutParams);
                        StackPileViewController.this.setLeftMenuEnabled(true);
                        autosize();
                        StackPileViewController.this.prepare();
                    }
                });
            }

            if (_rightMenuWebViewController != null && _rightMenuWebViewController.getWebView().equals(webView)) {
                isContinueLoadingWebView = true;

                this.setRightMenuViewController(_rightMenuWebViewController);
                _rightMenuWebViewController.resizeWidthToWebViewContentBounds(new Runnable() {
                    @Override
                    public void run() {
                        KMViewLayout.LayoutParams viewLayoutParams = (KMViewLayout.LayoutParams) _rightMenuWebViewController.getView().getLayoutParams();
                        viewLayoutParams.height = DisplayUtils.getDisplayHeight();
                        _rightMenuWebViewController.getView().setLayoutParams(viewLayoutParams);
                        StackPileViewController.this.setRightMenuEnabled(true);
                        autosize();
                    }
                });
            }

            if (_topMenuWebViewController != null && _topMenuWebViewController.getWebView().equals(webView)) {
                isContinueLoadingWebView = true;

                this.setTopMenuViewController(_topMenuWebViewController);
                // The top menu fits both dimensions to its content before it is enabled.
                _topMenuWebViewController.resizeToWebViewContentBounds(new Runnable() {
                    @Override
                    public void run() {
                        StackPileViewController.this.setTopMenuEnabled(true);

                        StackPileViewController.this.autosize();
                    }
                });
            }

            // A finished panel page closes any open menu.
            if (_panelViewController != null && webView.equals(_panelViewController.getActiveWebView())) {
                this.hideMenu();
            }

            if (isContinueLoadingWebView) {
                _stackFrame = new KMViewLayout.LayoutParams(this.getContentViewController().getView().getLayoutParams().width,
                                               this.getContentViewController().getView().getLayoutParams().height);

                // Each chrome load re-reads the content frame and closes the menu.
                this.hideMenu();

                // These conditions check to see if all of the Activity created WebViews have loaded their content in order to resize correctly
                boolean leftDoneLoading = _leftMenuWebViewController == null;
                if (_leftMenuWebViewController != null) {
                    leftDoneLoading = _leftMenuWebViewController.getWebView().equals(webView) || _leftMenuWebViewController.getWebView().isDoneLoading();
                }

                boolean rightDoneLoading = _rightMenuWebViewController == null;
                if (_rightMenuWebViewController != null) {
                    rightDoneLoading = _rightMenuWebViewController.getWebView().equals(webView) || _rightMenuWebViewController.getWebView().isDoneLoading();
                }

                boolean topDoneLoading = _topMenuWebViewController == null;
                if (_topMenuWebViewController != null) {
                    topDoneLoading = _topMenuWebViewController.getWebView().equals(webView) || _topMenuWebViewController.getWebView().isDoneLoading();
                }

                boolean headingDoneLoading = _headingWebViewController == null;
                if (_headingWebViewController != null) {
                    headingDoneLoading = _headingWebViewController.getWebView().equals(webView) || _headingWebViewController.getWebView().isDoneLoading();
                }

                boolean footerDoneLoading = _footerWebViewController == null;
                if (_footerWebViewController != null) {
                    footerDoneLoading = _footerWebViewController.getWebView().equals(webView) || _footerWebViewController.getWebView().isDoneLoading();
                }

                // If all of the Activity created WebViews have loaded their content then show the first tab
                if (!_firstContentTabShown && leftDoneLoading && rightDoneLoading && headingDoneLoading && topDoneLoading && footerDoneLoading) {
                    if (StackPileManager.getEventDelegate().stackPileViewControllerShouldShowContentTab()) {
                        this.showContentTab(StackPileManager.getDefaultManager().retrieveLandingRequest());
                    }
                }

                // If all of the Activity created WebViews have loaded their content then resize the header and footer to their content
                if (leftDoneLoading && rightDoneLoading && topDoneLoading && headingDoneLoading && footerDoneLoading) {
                    if (_headingWebViewController != null) {
                        _headingWebViewController.resizeHeightToWebViewContentBounds(new Runnable() {
                            @Override
                            public void run() {
                                autosize();
                            }
                        });
                    }

                    if (_footerWebViewController != null) {
                        _footerWebViewController.resizeHeightToWebViewContentBounds(new Runnable() {
                            @Override
                            public void run() {
                                autosize();
                            }
                        });
                    }

                    // Keep the setup screen up for the configured display time before removing it
                    if (StackPileManager.getDefaultManager().getSetupDisplayTime() > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The wait runs on a background thread. The view changes are
                                    // posted to the UI thread afterwards.
                                    Thread.sleep(StackPileManager.getDefaultManager().getSetupDisplayTime());
                                } catch (InterruptedException interruptedException) {
                                    interruptedException.printStackTrace();
                                }

                                ContextUtils.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        StackPileViewController.this.autosize();
                                        // A tap or an earlier finish may have closed the setup screen already.
                                        if (_setupWebViewController != null) {
                                            StackPileViewController.this.hideSetup();
                                            _setupWebViewController = null;
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }

            // Header and footer are raised after every processed load so newly added views cannot
            // cover them.
            if (_headingWebViewController != null) {
                this.getView().bringChildToFront(_headingWebViewController.getView());
            }

            if (_footerWebViewController != null) {
                this.getView().bringChildToFront(_footerWebViewController.getView());
            }
        }
    }

    /**
     * Causes the header to grow to the size of its content
     */
    public void resizeHeaderToContentBounds() {
        // Requires a header. Content and footer are re-laid out once the new height is known.
        _headingWebViewController.resizeHeightToWebViewContentBounds(new Runnable() {
            @Override
            public void run() {
                autosize();
            }
        });
    }

    /**
     * Causes the top menu to resize to the size of its content
     */
    public void resizeTopMenuToContentBounds() {
        _topMenuWebViewController.resizeToWebViewContentBounds(new Runnable() {
            @Override
            public void run() {
                // autosizeTopMenu is a base class method. Only the top menu is laid out again, not
                // the whole shell.
                autosizeTopMenu();
            }
        });
    }

    /**
     * Causes the popup to resize to the size of its content
     */
    public void resizePopupToContentBounds() {
        if (_popupViewController != null) {
            _popupViewController.resizeToContentBounds();
        }
    }

    /**
     * Enable drag to refresh feature
     *
     * @param webView WCWebView that will receive this instruction
     */
    public void enableDragToRefresh(WCWebView webView) {
        // Delegates to the given web view, which must not be null.
        webView.enableDragToRefresh();
    }

    /**
     * Disable drag to refresh feature
     *
     * @param webView WCWebView that will receive this instruction
     */
    public void disableDragToRefresh(WCWebView webView) {
        webView.disableDragToRefresh();
    }

    @Override
    public boolean pageControllerShouldOverrideUrlLoading(SPPageController webStackView, WCWebView currentWebView, WCWebView comingWebView, String url) {
        // Leaving a page closes any open panel first.
        if (_panelViewController != null && _panelViewController.getActiveWebViewController() != null) {
            _panelViewController.closeAll();
        }

        // Footer visibility is decided by the target URL before the new page loads, and the layout
        // is refreshed either way.
        if (!StackPileManager.getEventDelegate().requireFooterForURL(url)) {
            this.setHideFooter(true);
            this.autosize();
        } else {
            this.setHideFooter(false);
            this.autosize();
        }

        currentWebView.call("onPageDisappear");

        // Returning false lets the page controller go ahead with its own navigation.
        return false;
    }

    @Override
    public void pageControllerDidStartLoad(SPPageController webStackView, WCWebView webView) {
        // contentWillChange fires only for a page controller that is attached but not visible.
        if (webStackView.getView().getParent() != null && webStackView.getView().getVisibility() != View.VISIBLE) {
            StackPileManager.getEventDelegate().contentWillChange(webView);
        }
    }

    @Override
    public void pageControllerDidReceiveError(SPPageController webStackView, WCWebView webView, String error) {

    }

    @Override
    public void pageControllerDidFinishLoad(SPPageController webStackView, WCWebView webView, boolean fromGoBackNavigation) {
        // Loads in tabs that are not attached to the content view are ignored, so preloaded or
        // detached tabs do not trigger callbacks.
        if (webStackView.getView().getParent() != null) {
            if (!_pageControllerLoaded) {
                _pageControllerLoaded = true;

                if (_delegate.get() != null) {
                    // The loading indicator is removed only when a delegate is still alive to
                    // receive stackPileFinishSetup.
                    webStackView.removeLoading(false);
                    _delegate.get().stackPileFinishSetup();
                }

                if (_onDoneLoading != null) {
                    _onDoneLoading.onCompletion(null, null);
                }

                // Tells the setup page that content is ready. The setup screen itself stays until
                // the display timer or a tap removes it.
                if (_setupWebViewController != null && _setupWebViewController.getView() != null) {
                    _setupWebViewController.getWebView().call("stackPileSetupDone");
                }
            }

            StackPileManager.getEventDelegate().contentDidChange(webView.getCurrentUrl());

            // onPageAppear goes only to the active web view, not to web views lower in the tab's
            // stack. The flag is passed as the string "true" or "false".
            if (_currentTabController.getActiveWebView().equals(webView)) {
                webView.call("onPageAppear", fromGoBackNavigation ? "true" : "false");
            }

            // A finished content load is the point where a pending token or notification can be
            // delivered.
            this.checkToCommunicateLatestDeviceToken();
            this.checkToCommunicateLatestPushNotification();

            // The footer follows the loaded URL. A null URL leaves the current footer state
            // unchanged, and autosize then applies it.
            if (webView.getUrl() != null) {
                if (!StackPileManager.getEventDelegate().requireFooterForURL(webView.getUrl())) {
                    this.setHideFooter(true);
                } else {
                    this.setHideFooter(false);
                }
            }

            this.autosize();
        }
    }

    /**
     * 1-pixel placeholder frames. Real sizes come from the resize calls in onPageFinished.
     */
    public Rect getDefaultHeaderFrame() {
        return new Rect(0, 0, 1, 1);
    }

    public Rect getDefaultFooterFrame() {
        return new Rect(0, 0, this.getView().getMeasuredWidth(), 1);
    }

    public KMViewFrame getDefaultMenuFrame() {
        return new KMViewFrame(0, 0, 1, this.getView().getMeasuredHeight());
    }

    /* Tab Controller Related */

    private void _showControllerForRequest(WCURLRequest request) {
        SPPageController tabController = this.getOrCreateTabController(request);

        _showPageController(tabController, request);
    }

    /**
     * Swaps the visible tab in the content view. Showing the controller that is already current
     * resets it instead of removing and re-adding its view.
     */
    public void _showPageController(SPPageController tabController, WCURLRequest request) {
        _previousTabController = _currentTabController;

        boolean onlyRequiresReset = tabController.equals(_previousTabController);

        // When switching, the outgoing tab and any other attached tab views are removed, so the
        // target is the only tab left in the content view.
        if (!onlyRequiresReset) {
            if (_previousTabController != null) {
                this.getContentViewController().getView().removeView(_previousTabController.getView());
            }

            for (Entry<String, SPPageController> pageRequestURLStringEntry : _tabControllers.entrySet()) {
                if (pageRequestURLStringEntry.getValue().getView().getParent() != null && !pageRequestURLStringEntry.getValue().equals(tabController)) {
                    this.getContentViewController().getView().removeView(pageRequestURLStringEntry.getValue().getView());
                }
            }
        }

        if (StackPileManager.getConfigDelegate().isTransparent()) {
            this.getContentViewController().getView().setBackgroundColor(Color.TRANSPARENT);
            tabController.getView().setBackgroundColor(Color.TRANSPARENT);
        }

        _currentTabController = tabController;

        // The first show of a new controller adds its view and marks setup finished, and its own
        // load later reports through pageControllerDidFinishLoad. Later shows are re-added or
        // reset and call pageControllerDidFinishLoad directly, because the page is already loaded.
        if (tabController.isSetupFinished()) {
            if (!onlyRequiresReset) {
                this.getContentViewController().getView().addView(tabController.getView());
            } else {
                tabController.reset();
            }

            // The tab is raised when there is no setup screen or when the setup screen is
            // attached.
            if (_setupWebViewController == null) {
                this.getContentViewController().getView().bringChildToFront(tabController.getView());
            } else if (_setupWebViewController.getView().getParent() != null) {
                this.getContentViewController().getView().bringChildToFront(tabController.getView());
            }

            this.pageControllerDidFinishLoad(tabController, tabController.getActiveWebView(), false);
        } else {
            this.getContentViewController().getView().addView(tabController.getView());
            tabController.setSetupFinished(true);
        }

        tabController.getView().invalidate();

        this.hideMenu();

        // The footer rule uses the page's current URL once it has one, and the requested URI
        // before the first load. Example: a fresh tab with no current URL takes its footer state
        // from request.getUri().
        if ((tabController.getActiveWebView().getCurrentUrl() != null && !StackPileManager.getEventDelegate().requireFooterForURL(tabController.getActiveWebView().getCurrentUrl()))
                || (tabController.getActiveWebView().getCurrentUrl() == null && !StackPileManager.getEventDelegate().requireFooterForURL(request.getUri().toString()))) {
            this.setHideFooter(true);
            this.autosize();
        } else {
            this.setHideFooter(false);
            this.autosize();
        }
    }

    public void retryAfterMajorError() {
        // Retries within 1500 ms of the last accepted one return at once, so repeated taps on the
        // error page start setup only once.
        if (_lastMajorErrorRetry != null) {
            Calendar lastMajorErrorDate = Calendar.getInstance();
            lastMajorErrorDate.setTime(_lastMajorErrorRetry);

            if (DateUtils.differenceWithCurrentDateLessThanTimeIntervalInMiliseconds(lastMajorErrorDate, 1500)) {
                return;
            }
        }

        _majorErrorOccurred = false;
        _lastMajorErrorRetry = new Date();

        // Allows performSetup to run again. majorError cleared the header, footer and side menu
        // controllers, so they are created anew.
        _setupPerformed = false;

        if (_errorWebViewController != null) {
            _errorWebViewController.removeFromParent();
            _errorWebViewController = null;
        }

        String setupResource = StackPileManager.getDefaultManager().setupResource();
        if (StringUtils.isNotEmpty(setupResource)) {
            this.showSetup(setupResource);
        } else {
            this.performSetup();
        }
    }

    /**
     * Resets the current content tab if it is the only one, otherwise shows the landing page
     */
    public void reset() {
        // With exactly one tab, that tab is reset in place. With none or several, the landing
        // request is shown, which reuses or creates its tab.
        if (_tabControllers.size() == 1) {
            this.resetCurrentContentTab();
        } else {
            WCURLRequest landingRequest = StackPileManager.getDefaultManager().retrieveLandingRequest();

            this.showContentTab(landingRequest);
        }
    }

    public void resetCurrentContentTab() {
        // The completion handler does nothing, so callers get no signal when the reset finishes.
        this.resetCurrentContentTabNative(new CompletionHandler<Void>() {
            @Override
            public void onCompletion(Void result, Exception exception) {

            }
        });
    }

    public SPPageController getCurrentContentTab() {
        return _currentTabController;
    }

    public void resetCurrentContentTabNative(final CompletionHandler<Void> afterReset) {
        // The page is told it is disappearing first. About 100 ms later the reset runs on the UI
        // thread against whatever tab is current then. An interrupt skips the reset.
        _currentTabController.getActiveWebView().call("onPageDisappear");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);

                    ContextUtils.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _currentTabController.reset(afterReset);
                        }
                    });
                } catch (final InterruptedException ignored) {
                }
            }
        }).start();
    }

    public void showContentTab(WCURLRequest request) {
        // Hides the soft keyboard of the current activity's focused view before the content
        // changes.
        InputMethodManager inputManager = (InputMethodManager) ContextUtils.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentViewFocus = ContextUtils.getInstance().getCurrentActivity().getCurrentFocus();
        if (currentViewFocus != null) {
            inputManager.hideSoftInputFromWindow(currentViewFocus.getWindowToken(), 0);
        }

        _firstContentTabShown = true;

        // Decided before any switch, so the will-change events below fire only when another tab is
        // about to replace the current one.
        boolean isCurrentTabController = this.isCurrentTabControllerRequest(request);

        // Notify that the current content is about to change
        if (!isCurrentTabController && _currentTabController != null) {
            StackPileManager.getEventDelegate().contentWillChange(_currentTabController.getActiveWebView());
            WCWebView activeWebView = _currentTabController.getActiveWebView();
            activeWebView.call("window.onPageDisappear");
        }

        // The footer state is decided by the target URI before the switch, and _showPageController
        // checks it again afterwards.
        if (!StackPileManager.getEventDelegate().requireFooterForURL(request.getUri().toString())) {
            this.setHideFooter(true);
            this.autosize();
        } else {
            this.setHideFooter(false);
            this.autosize();
        }

        if (_panelViewController != null && _panelViewController.getActiveWebViewController() != null) {
            _panelViewController.closeAll();
        }

        this._showControllerForRequest(request);
    }

    public void showSetup(String setupResource) {
        // Replaces any earlier setup reference. The view is added to the root view, and onLayout
        // keeps it above content and overlays.
        _setupWebViewController = new WCWebViewController(false);
        _setupWebViewController.setDelegate(this);
        _setupWebViewController.loadUrl(setupResource);
        _setupWebViewController.getView().setBackgroundColor(Color.TRANSPARENT);
        _setupWebViewController.getWebView().setBackgroundColor(Color.TRANSPARENT);
        this.getView().addView(_setupWebViewController.getView());
    }

    public void hideSetup() {
        // Requires a setup controller. Callers set the field to null afterwards. The menus are
        // then fitted and enabled the same way onPageFinished does it.
        _setupWebViewController.removeFromParent();

        if (_leftMenuWebViewController != null) {
            _leftMenuWebViewController.resizeWidthToWebViewContentBounds(new Runnable() {
                @Override
                public void run() {
                    KMViewLayout.LayoutParams viewLayoutParams = (KMViewLayout.LayoutParams) _leftMenuWebViewController.getView().getLayoutParams();
                    viewLayoutParams.height = DisplayUtils.getDisplayHeight();
                    _leftMenuWebViewController.getView().setLayoutParams(viewLayoutParams);
                    StackPileViewController.this.setLeftMenuEnabled(true);
                    autosize();
                }
            });
        }

        if (_rightMenuWebViewController != null) {
            _rightMenuWebViewController.resizeWidthToWebViewContentBounds(new Runnable() {
                @Override
                public void run() {
                    KMViewLayout.LayoutParams viewLayoutParams = (KMViewLayout.LayoutParams) _rightMenuWebViewController.getView().getLayoutParams();
                    viewLayoutParams.height = DisplayUtils.getDisplayHeight();
                    _rightMenuWebViewController.getView().setLayoutParams(viewLayoutParams);
                    StackPileViewController.this.setRightMenuEnabled(true);
                    autosize();
                }
            });
        }

        if (_topMenuWebViewController != null) {
            _topMenuWebViewController.resizeToWebViewContentBounds(new Runnable() {
                @Override
                public void run() {
                    StackPileViewController.this.setTopMenuEnabled(true);
                    autosize();
                }
            });
        }
    }

    /*
     * Right Panel Related
     */

    public void togglePane(String location, int width, WCWebView webView) {
        // With an active panel, a toggle closes all panels. Otherwise it opens a new one, creating
        // the panel controller if needed.
        if (_panelViewController == null) {
            this.showPane(location, width, webView);
        } else if (_panelViewController.hasActivePanel()) {
            _panelViewController.closeAll();
        } else {
            this.showPane(location, width, webView);
        }
    }

    public void showPane(String location, int width, WCWebView webView) {
        if (!_paneIsChanging) {
            _paneIsChanging = true;

            try {
                // The panel controller is created on first use. Its view is sized to cover the
                // whole content view and is added inside it, above the tabs.
                if (_panelViewController == null) {
                    _panelViewController = new PanelViewController();

                    // Size the panel view to cover the entire content view
                    KMViewFrame viewFrame = new KMViewFrame(0, 0, this.getContentViewController().getView().getLayoutParams().width,
                                                          this.getContentViewController().getView().getLayoutParams().height);
                    _panelViewController.getView().setFrame(viewFrame);

                    this.getContentViewController().getView().addView(_panelViewController.getView());
                    this.getContentViewController().getView().bringChildToFront(_panelViewController.getView());
                } else {
                    // Bring the panel to the front of the content view
                    this.getContentViewController().getView().bringChildToFront(_panelViewController.getView());
                }

                // Stack onto the calling panel if the request came from one, otherwise open a new root panel
                if (webView == null) {
                    _panelViewController.createSlideWithURL(location, width, true, null);
                } else {
                    KMViewController viewController = webView.getViewController();
                    // Only a request from a page inside a panel stacks on that panel. Requests
                    // from any other page open a new root panel.
                    if (viewController instanceof PanelWebViewController) {
                        _panelViewController.createSlideWithURL(location, width, false, viewController);
                    } else {
                        _panelViewController.createSlideWithURL(location, width, true, null);
                    }
                }
            } finally {
                _paneIsChanging = false;
            }
        }
    }

    public void hidePaneViewFromWebView(WCWebView webView) {
        // Closes every panel, whichever web view asked.
        if (_panelViewController != null) {
            _panelViewController.closeAll();
        }
    }

    /*
     * Popup Related
     */

    public void showPopup(String location) {
        // Only one popup is kept. An open one is detached before the new one is built. The popup
        // clears the field through its delegate callback when it removes itself.
        if (_popupViewController != null) {
            this.getView().removeView(_popupViewController.getView());
        }

        _popupViewController = new StackPilePopupViewController(ContextUtils.getInstance().getApplicationContext(), location);
        _popupViewController.setDelegate(this);

        this.getView().addView(_popupViewController.getView());
        this.getView().bringChildToFront(_popupViewController.getView());
    }

    public void createSlide(String file, int height, int bottomVisibility, boolean isRoot, boolean animateHorizontal, WCWebView webView) {
        // Calls that come within the interval 2 of the last accepted one are dropped, which keeps
        // repeated taps from stacking slides.
        if (_slideCreateDate == null || !DateUtils.differenceWithCurrentDateLessThanTimeInterval(_slideCreateDate, 2)) {
            _slideCreateDate = Calendar.getInstance();

            // A non-positive height is rebased on the display height in dip, so a height of 0
            // gives the full display height, for example 640 on a 640dp screen, and -40 gives 600.
            if (height <= 0) {
                height = DisplayUtils.pixelsToDip(DisplayUtils.getDisplayHeight()) + height;
            }

            if (_slideInViewController == null) {
                // The slide-in container is created lazily. closeSlide drops it, so the next slide
                // after a close builds a new container.
                _slideInViewController = new SlideInViewController(0);
                _slideInViewController.getView().setBackgroundColor(Color.TRANSPARENT);

                this.getView().addView(_slideInViewController.getView());
            }

            // Bring the slide-in view to the front
            this.getView().bringChildToFront(_slideInViewController.getView());

            // When a web view asked, its view controller is passed as the parent of the new slide.
            if (webView != null) {
                _slideInViewController.createSlideWithURL(file, height, bottomVisibility, isRoot, webView.getViewController(), animateHorizontal);
            } else {
                _slideInViewController.createSlideWithURL(file, height, bottomVisibility, isRoot, null, animateHorizontal);
            }
        }
    }

    public void closeSlide(boolean animateHorizontal, WCWebView webView) {
        // Only a slide-in with an active web view is closed. The controller is then discarded.
        if (_slideInViewController != null && _slideInViewController.getActiveWebView() != null) {
            _slideInViewController.closeAll(animateHorizontal);
            _slideInViewController = null;
        }
    }

    /*
     * Support related
     */

    /**
     * @return get the current content tab
     */
    public SPPageController getCurrentTabController() {
        return _currentTabController;
    }

    /**
     * Given a URL request check to see if the currently active tab controller represents this location
     *
     * @param request the url to check
     * @return whether or not the current tab controller represents the url passed in as a parameter
     */
    public boolean isCurrentTabControllerRequest(WCURLRequest request) {
        // A tab marked destroy-on-next-launch does not count, so a marked tab never matches as
        // current.
        if (this.hasExistingTabController(request)) {
            SPPageController tabController = _tabControllers.get(request.getUri().toString());

            if (tabController != null) {
                return tabController.equals(_currentTabController);
            }
        }

        return false;
    }

    /**
     * Given a URL request check to see if a tab controller exists to represent the location - do not create a new one.
     *
     * @param request the url to check
     * @return whether or not the url passed in as a parameter has an existing tab controller
     */
    public boolean hasExistingTabController(WCURLRequest request) {
        // Looks the tab up by the request URI string, the same key getOrCreateTabController stores
        // under.
        SPPageController tabController = _tabControllers.get(request.getUri().toString());

        return (tabController != null && !tabController.isDestroyOnNextLaunch());
    }

    /**
     * Given a URL request return the tab controller for the location, creating one with this controller as its delegate if needed
     *
     * @param request the request to make
     * @return a tab controller prepared to load the request provided as a parameter
     */
    public SPPageController getOrCreateTabController(WCURLRequest request) {
        SPPageController tabController = null;

        // A tab marked destroy-on-next-launch is detached, removed from the map and destroyed, and
        // a fresh one is built under the same key.
        if (_tabControllers.containsKey(request.getUri().toString())) {
            tabController = _tabControllers.get(request.getUri().toString());

            if (tabController.isDestroyOnNextLaunch()) {
                this.getContentViewController().getView().removeView(tabController.getView());
                _tabControllers.remove(request.getUri().toString());
                tabController.destroy();
                tabController = null;
            }
        }

        if (tabController == null) {
            // New tabs start white with this controller as their delegate, so their load events
            // reach the pageController callbacks above. They get the configured navigation type
            // and every allowed host.
            tabController = new SPPageController(ContextUtils.getInstance().getApplicationContext());

            tabController.getView().setBackgroundColor(Color.WHITE);
            tabController.setDelegate(this);
            tabController.setNavigationType(StackPileManager.getConfigDelegate().getNavigationType());
            tabController.setStartingRequest(request, true);

            if (StackPileManager.getDefaultManager().getAllowedHosts() != null) {
                for (String internalUri : StackPileManager.getDefaultManager().getAllowedHosts()) {
                    tabController.addInternalUri(internalUri);
                }
            }

            _tabControllers.put(request.getUri().toString(), tabController);
        }

        return tabController;
    }

    /*
     * Finds a tab controller by looking at all of the web views associated with it
     */
    public SPPageController getTabControllerForWebView(WCWebView webView) {
        // Returns the first tab that owns the web view. HashMap iteration has no defined order,
        // but one web view is expected to belong to a single tab.
        for (SPPageController controller : _tabControllers.values()) {
            if (controller.getElementControllerForWebView(webView) != null) {
                return controller;
            }
        }

        return null;
    }

    /* StackPilePopupViewController Delegate Related */

    @Override
    public void stackPilePopupViewControllerWasRemoved() {
        _popupViewController = null;
    }

    /* Touch handling */

    @Override
    public boolean onTouch(View touchingView, MotionEvent event) {
        // Touches inside an active panel are forwarded to the panel. Otherwise a finger lift
        // dismisses an attached setup screen once the current tab's page has finished loading.
        // Returning false lets the event keep propagating.
        super.onTouch(touchingView, event);

        if (_panelViewController != null && _panelViewController.getActiveWebViewController() != null && _panelViewController.getActiveWebViewController().isPointInsideView(
                new Point((int) event.getX(), (int) event.getY()))) {
            _panelViewController.onTouch(_panelViewController.getView(), event);
        } else if (event.getAction() == MotionEvent.ACTION_UP && _setupWebViewController != null && this.getCurrentTabController() != null && _setupWebViewController.getView().getParent() != null &&
                this.getCurrentTabController().getActiveWebView().isDoneLoading()) {
            this.hideSetup();
            _setupWebViewController = null;
        }

        return false;
    }

    /* WebCore Related */

    public void communicateWithHeader(String method, List<String> arguments, WCWebView webView) {
        // Each communicateWith method forwards the call to its target only when that target
        // exists. The asking web view plays no part in choosing the target.
        if (_headingWebViewController != null) {
            this.communicateWebViews(webView, _headingWebViewController.getWebView(), method, arguments);
        }
    }

    public void communicateWithBody(String method, List<String> arguments, WCWebView webView) {
        if (_currentTabController != null) {
            this.communicateWebViews(webView, _currentTabController.getActiveWebView(), method, arguments);
        }
    }

    public void communicateWithFooter(String method, List<String> arguments, WCWebView webView) {
        if (_footerWebViewController != null) {
            this.communicateWebViews(webView, _footerWebViewController.getWebView(), method, arguments);
        }
    }

    public void communicateWithLeftMenu(String method, List<String> arguments, WCWebView webView) {
        if (_leftMenuWebViewController != null) {
            this.communicateWebViews(webView, _leftMenuWebViewController.getWebView(), method, arguments);
        }
    }

    public void communicateWithRightMenu(String method, List<String> arguments, WCWebView webView) {
        if (_rightMenuWebViewController != null) {
            this.communicateWebViews(webView, _rightMenuWebViewController.getWebView(), method, arguments);
        }
    }

    /**
     * Calls a JavaScript method on the target web view. A null target does nothing, and null
     * arguments call the method with none.
     */
    public void communicateWebViews(WCWebView origin, WCWebView destination, String method, List<String> arguments) {
        if (destination != null) {
            if (arguments != null) {
                List<String> newArguments = new ArrayList<String>();

                for (String argument : arguments) {
                    // Only an argument that is a single digit is passed as a bare literal. Any
                    // other argument is escaped for JavaScript and quoted. Example: "7" is passed
                    // as 7, while "42" becomes '42' and it's becomes 'it\'s'.
                    if (!argument.matches("\\d")) {
                        argument = "'" + StringEscapeUtils.escapeEcmaScript(argument) + "'";
                    }

                    newArguments.add(argument);
                }
                destination.call(method, newArguments.toArray(new String[] {}));
            } else {
                destination.call(method);
            }
        }
    }

    public void hideControllers() {
        // Overlays are detached from their parents, but the references are kept.
        if (_panelViewController != null) {
            _panelViewController.removeFromParent();
        }

        if (_popupViewController != null) {
            _popupViewController.removeFromParent();
        }

        if (_slideInViewController != null) {
            _slideInViewController.removeFromParent();
        }
    }

    public void close(WCWebView webView) {
        // An active panel page closes only that panel. Otherwise any open popup is removed,
        // whichever web view asked. Failing both, the owning tab goes back.
        if (_panelViewController != null && webView.equals(_panelViewController.getActiveWebView())) {
            _panelViewController.close(_panelViewController.getActiveWebViewController());
        } else if (_popupViewController != null) {
            _popupViewController.removeFromParent();
        } else {
            SPPageController tabController = this.getTabControllerForWebView(webView);
            // A close from the header acts on the current tab.
            if (_headingWebViewController != null && webView.equals(_headingWebViewController.getWebView()))
            {
                tabController = _currentTabController;
            }

            if (tabController == null) {
                KMViewLayoutInterface parentView = webView;
                KMViewController parentViewController = parentView.getViewController();

                // The walk goes up at most 10 ancestors, and stops at a parent that is no
                // KMViewLayoutInterface. If no SPPageController is found, tabController stays null.
                int maxTries = 10;
                int curTries = 0;

                // Walk up the view hierarchy looking for the owning page controller
                while (!(parentViewController instanceof SPPageController) && maxTries > curTries && parentView.getParent() instanceof KMViewLayoutInterface) {
                    parentView = (KMViewLayoutInterface) parentView.getParent();
                    parentViewController = parentView.getViewController();
                    curTries++;
                }

                if (parentViewController instanceof SPPageController) {
                    tabController = (SPPageController) parentViewController;
                }
            }

            // When no owning tab is found, the web view's container is removed from its own
            // parent. This needs the web view to have both a parent and a grandparent.
            if (tabController != null) {
                tabController.goBack();
            } else {
                ((ViewGroup) webView.getParent().getParent()).removeView((View) webView.getParent());
            }
        }
    }

    public void openMenuLink(String link, WCWebView webView) {
        // Menu links become requests on the application's HTTP client manager and open as content
        // tabs, after any visible top menu is hidden.
        WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), link);

        if (_topMenuWebViewController != null && this.isTopMenuVisible()) {
            this.hideTopMenu();
        }

        this.showContentTab(request);
    }

    public void openActiveContentTab(String activeLink, boolean resetCurrent, WCWebView webView) {
        SPPageController activePageController = null;

        // Matches on a substring of the tab key. When several keys contain the link, the last one
        // in HashMap iteration order wins.
        for (Entry<String, SPPageController> tabControllerEntry : _tabControllers.entrySet()) {
            if (tabControllerEntry.getKey().contains(activeLink)) {
                activePageController = tabControllerEntry.getValue();
            }
        }

        if (_topMenuWebViewController != null && this.isTopMenuVisible()) {
            this.hideTopMenu();
        }

        // With no matching tab, resetCurrent chooses between opening in place and replacing the
        // current tab. With a match, the current tab is always replaced.
        if (activePageController == null) {
            if (resetCurrent) {
                this.menuLinkResetCurrent(activeLink, webView);
            } else {
                this.openMenuLink(activeLink, webView);
            }
        } else {
            this.menuLinkResetCurrent(activeLink, webView);
        }
    }

    public void openNewContentTab(String activeLink, boolean resetCurrent, WCWebView webView) {
        SPPageController activePageController = null;
        String activePageKey = null;

        for (Entry<String, SPPageController> tabControllerEntry : _tabControllers.entrySet()) {
            if (tabControllerEntry.getKey().contains(activeLink)) {
                activePageKey = tabControllerEntry.getKey();
                activePageController = tabControllerEntry.getValue();
            }
        }

        if (_topMenuWebViewController != null && this.isTopMenuVisible()) {
            this.hideTopMenu();
        }

        if (activePageController == null) {
            if (resetCurrent) {
                this.menuLinkResetCurrent(activeLink, webView);
            } else {
                this.openMenuLink(activeLink, webView);
            }
        } else {
            // A matching tab is detached, removed and destroyed, so menuLinkResetCurrent builds a
            // fresh tab for the link.
            this.getContentViewController().getView().removeView(activePageController.getView());

            if (StringUtils.isNotEmpty(activePageKey)) {
                _tabControllers.remove(activePageKey);
            }

            if (activePageController != null) {
                activePageController.destroy();
            }

            this.menuLinkResetCurrent(activeLink, webView);
        }
    }

    public void menuLinkResetCurrent(String link, WCWebView webView) {
        final WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), link);

        if (_topMenuWebViewController != null && this.isTopMenuVisible()) {
            this.hideTopMenu();
        }

        // Captured before the switch, so the delayed cleanup below can find the tab that was
        // current when the link was opened.
        final SPPageController tempCurrentTabController = _currentTabController;

        this.showContentTab(request);

        // One second after the switch, the captured tab is found by identity, removed from the map
        // and destroyed, unless it is the current tab again. This runs on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    ContextUtils.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tempCurrentTabController == _currentTabController) {
                                return;
                            }

                            String key = null;
                            for (Entry<String, SPPageController> tabControllerEntry : _tabControllers.entrySet()) {
                                if (tabControllerEntry.getValue() == tempCurrentTabController) {
                                    key = tabControllerEntry.getKey();
                                }
                            }

                            if (StringUtils.isNotEmpty(key)) {
                                _tabControllers.remove(key);
                            }

                            if (tempCurrentTabController != null) {
                                tempCurrentTabController.destroy();
                                StackPileViewController.this.getContentViewController().getView().removeView(tempCurrentTabController.getView());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public void menuLinkResetComing(final String link, WCWebView webView) {
        final WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), link);

        if (_topMenuWebViewController != null && this.isTopMenuVisible()) {
            this.hideTopMenu();
        }

        // An existing tab is reset first and shown only once its reset completes. A link with no
        // live tab is shown directly, which creates its tab.
        if (this.hasExistingTabController(request)) {
            _comingTabController = this.getOrCreateTabController(request);

            ContextUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _comingTabController.reset(new CompletionHandler<Void>() {
                        @Override
                        public void onCompletion(Void result, Exception exception) {
                            StackPileViewController.this.showContentTab(request);
                        }
                    });
                }
            });
        } else {
            this.showContentTab(request);
        }
    }

    public void preLoadMenuLink(String link, WCWebView webView) {
    }

    public void openLink(String link, boolean sameWindow, WCWebView webView) {
        final WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), link);

        // Links from the left or right menu or the footer open as content tabs. Links from
        // anywhere else, including a null web view, are pushed onto the current tab with go.
        boolean showAsContentTab = false;
        if (webView != null) {
            if (_leftMenuWebViewController != null && webView.equals(_leftMenuWebViewController.getWebView())) {
                showAsContentTab = true;
            }

            if (_rightMenuWebViewController != null && webView.equals(_rightMenuWebViewController.getWebView())) {
                showAsContentTab = true;
            }

            if (_footerWebViewController != null && webView.equals(_footerWebViewController.getWebView())) {
                showAsContentTab = true;
            }
        }

        if (showAsContentTab) {
            this.showContentTab(request);
        } else {
            _currentTabController.go(request);
        }
    }

    public void openPanel(String link, int width, WCWebView webView) {
        this.showPane(link, width, webView);
    }

    public void isActivePanel(String callback, WCWebView webView) {
        // Reports "true" only when the asking web view is the active panel page, and "false"
        // otherwise.
        boolean isActivePanel = false;

        if (_panelViewController != null && _panelViewController.getActiveWebViewController() != null) {
            isActivePanel = webView.equals(_panelViewController.getActiveWebView());
        }

        webView.call(callback, isActivePanel ? "true" : "false");
    }

    public void openDirectLink(String link, WCWebView webView) {
        WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), link);

        // Marks the current tab as resetting, then loads straight into its active web view
        // controller instead of pushing a new element with go.
        _currentTabController.setResetting(true);
        _currentTabController.getActiveWebViewController().loadRequest(request);
    }

    public void openPopup(String link, int width, WCWebView webView) {
        this.showPopup(link);
    }

    public void gallery(String title, String url, WCWebView webView) {
    }

    public void retryLoading(WCWebView webView) {
        // The last failed request is reloaded only once the web view has finished loading, so a
        // retry during a load is ignored.
        if (webView.isDoneLoading()) {
            webView.loadUrl(webView.getLastFailureRequest());
        }
    }

    public void enablePagination(WCWebView webView) {
        // Paging is turned on only for a web view that belongs to a tab element. Other web views
        // are ignored.
        SPPageController tabController = this.getTabControllerForWebView(webView);

        if (tabController != null) {
            SPElementController elementController = tabController.getElementControllerForWebView(webView);

            if (elementController != null) {
                elementController.enablePageScrolling(webView);
            }
        }
    }

    public void setFooterHidden(boolean hidden, WCWebView webView) {
        this.setHideFooter(hidden);
        this.autosize();
    }

    public void canGoBack(String callback, WCWebView webView) {
        // Reports "false" when there is no current tab.
        boolean canGoBack = false;

        if (_currentTabController != null) {
            canGoBack = _currentTabController.canGoBack();
        }

        webView.call(callback, canGoBack ? "true" : "false");
    }

    public void removeFromPrevious(int negativeIndex, String callback, WCWebView webView) {
        // Only negative indexes, counted back from the current page, are forwarded. Any other call
        // answers "false" at once.
        if (negativeIndex < 0 && _currentTabController != null) {
            _currentTabController.removeFromPrevious(negativeIndex, callback, webView);
        } else {
            webView.call(callback, "false");
        }
    }

    public void navigateToPrevious(int negativeIndex, WCWebView webView) {
        // A non-negative index or a missing tab is ignored without a callback.
        if (negativeIndex < 0 && _currentTabController != null) {
            _currentTabController.navigateToPrevious(negativeIndex, webView);
        }
    }

    /* Getters & Setters */

    public WCWebViewController getLeftMenuWebViewController() {
        return _leftMenuWebViewController;
    }

    @Override
    public boolean allowMultipleInstances() {
        return false;
    }

    public StackPileViewControllerDelegate getDelegate() {
        return _delegate.get();
    }

    public void setDelegate(StackPileViewControllerDelegate delegate) {
        _delegate = new WeakReference<StackPileViewControllerDelegate>(delegate);
    }

    public void setOnSetupDoneLoading(CompletionHandler<Void> onSetupDoneLoading) {
        _onSetupDoneLoading = onSetupDoneLoading;
    }

    public void setOnDoneLoading(CompletionHandler<Void> onDoneLoading) {
        _onDoneLoading = onDoneLoading;
    }

    @Override
    public void onPageStartAsync(WebView view) {
    }

    @Override
    public void onPageFinishAsync(WebView view) {
    }

    /**
     * Runs on the UI thread. It drops the previous reference and every tab except the current one,
     * detaching their views. Keys are collected first and removed afterwards, because removing
     * entries while iterating the entry set would throw a ConcurrentModificationException.
     */
    private CompletionHandler<String> memoryWarning = new CompletionHandler<String>() {
        @Override
        public void onCompletion(String result, Exception exception) {
            ContextUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _previousTabController = null;

                    final ArrayList<String> keysToRemove = new ArrayList<String>();

                    Set<Entry<String, SPPageController>> entrySet = _tabControllers.entrySet();
                    for (Entry<String, SPPageController> tabControllerEntry : entrySet) {
                        if (tabControllerEntry.getValue() != _currentTabController) {
                            StackPileViewController.this.getContentViewController().getView().removeView(tabControllerEntry.getValue().getView());
                            keysToRemove.add(tabControllerEntry.getKey());
                        }
                    }

                    for (String keyToRemove : keysToRemove) {
                        _tabControllers.remove(keyToRemove);
                    }
                }
            });
        }
    };

    @Override
    public boolean respondsToBackButton() {
        // Walks the same checks as onBackButtonPressed, in the same priority, to report whether
        // the press will be consumed here.
        if (StackPileManager.getEventDelegate().backButtonsClosesMenu() && this.isMenuShowing()) {
            return true;
        } else if (_popupViewController != null) {
            return true;
        } else if (_panelViewController != null && _panelViewController.hasActivePanel()) {
            return true;
        } else if (_slideInViewController != null) {
            return true;
        } else if (_currentTabController != null) {
            // Example: if the landing URI differs from the current tab's starting URI and
            // returnToLandingBeforeClose is on, back is consumed even when the tab cannot go back.
            if (StackPileManager.getEventDelegate().returnToLandingBeforeClose() && !StringUtils.equals(StackPileManager.getDefaultManager().retrieveLandingRequest().getUri().toString(),
                                                                                                        _currentTabController.getStartingRequest().getUri().toString())) {
                return true;
            } else if (_currentTabController.canGoBack()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onBackButtonPressed() {
        // Priority order: an open menu (when configured), popup, active panel, slide-in, then the
        // current tab's history, and finally a jump to the landing tab.
        if (StackPileManager.getEventDelegate().backButtonsClosesMenu() && isMenuShowing()) {
            this.hideMenu();
        } else if (_popupViewController != null) {
            _popupViewController.removeFromParent();
            _popupViewController = null;
        } else if (_panelViewController != null && _panelViewController.hasActivePanel()) {
            _panelViewController.closeAll();
        } else if (_slideInViewController != null) {
            this.closeSlide(false, null);
        } else if (_currentTabController != null) {
            if (_currentTabController.canGoBack()) {
                _currentTabController.goBack();
            } else if (StackPileManager.getEventDelegate().returnToLandingBeforeClose() && !StringUtils.equals(StackPileManager.getDefaultManager().retrieveLandingRequest().getUri().toString(),
                                                                                                               _currentTabController.getStartingRequest().getUri().toString())) {
                this.showContentTab(StackPileManager.getDefaultManager().retrieveLandingRequest());
            }
        } else {
            // Only with no current tab and nothing to close does the press go back to the system.
            return false;
        }

        // Every branch taken reports the press as handled, including a tab branch that ends
        // without navigating.
        return true;
    }

    @Override
    public boolean respondsToStop() {
        return true;
    }

    @Override
    public boolean onStop() {
        // Only the header and the active content page are told. The footer and menus are not.
        if (_headingWebViewController != null && _headingWebViewController.getWebView() != null) {
            _headingWebViewController.getWebView().call("window.onStop");
        }

        if (_currentTabController != null && _currentTabController.getActiveWebView() != null) {
            _currentTabController.getActiveWebView().call("window.onStop");
        }

        return false;
    }

    @Override
    public boolean respondsToPause() {
        return true;
    }

    @Override
    public boolean onPause() {
        if (_headingWebViewController != null && _headingWebViewController.getWebView() != null) {
            _headingWebViewController.getWebView().call("window.onMoveToBackground");
        }

        if (_currentTabController != null && _currentTabController.getActiveWebView() != null) {
            _currentTabController.getActiveWebView().call("window.onMoveToBackground");
        }

        return false;
    }

    @Override
    public boolean respondsToResume() {
        return true;
    }

    @Override
    public boolean onResume() {
        // Delivers the resume only when attached and a tab exists. Otherwise it sets the flag that
        // onAttachedToWindow checks.
        if (this.getView().getParent() != null && _currentTabController != null) {
            _callOnResumeOnAppear = false;

            if (_headingWebViewController != null && _headingWebViewController.getWebView() != null) {
                _headingWebViewController.getWebView().call("window.onResume");
            }

            if (_currentTabController != null && _currentTabController.getActiveWebView() != null) {
                _currentTabController.getActiveWebView().call("window.onResume");
            }
        } else {
            _callOnResumeOnAppear = true;
        }

        return false;
    }

    @Override
    public void destroy() {
        // Undoes the registrations made in the constructor and in onAttachedToWindow, so no
        // notification, push or lifecycle callback reaches this controller afterwards.
        super.destroy();

        ContextUtils.getInstance().removeOnResumeInterceptor(this);
        ContextUtils.getInstance().removeOnPauseInterceptor(this);
        ContextUtils.getInstance().removeOnStopInterceptor(this);
        ContextUtils.getInstance().removeBackButtonInterceptor(this);

        SimpleNotificationCenter.getInstance().unregister(this.toggleMenu, "ToggleMenuNotification");
        SimpleNotificationCenter.getInstance().unregister(this.resetFromNotification, "STACKPILE_RESET");
        SimpleNotificationCenter.getInstance().unregister(this.memoryWarning, "MEMORY_MANAGER_WARNING");
        SimpleNotificationCenter.getInstance().unregister(this.memoryWarning, "MEMORY_MANAGER_CRITICAL");
        PushNotificationManager.getDefaultManager().stopObservingDeviceToken(this.pushNotificationDeviceTokenChanged);
        PushNotificationManager.getDefaultManager().stopObservingActivePushNotification(this.pushNotificationReceived);

        // The shared manager is destroyed along with the controller, including the config and
        // event delegates stored on it.
        StackPileManager.getDefaultManager().destroy();

        if (_currentTabController != null) {
            _currentTabController.destroy();
        }

        // Every tab in the map is destroyed, followed by each chrome web view that exists.
        for (SPPageController controller : _tabControllers.values()) {
            if (controller != null) {
                controller.destroy();
            }
        }

        if (_headingWebViewController != null) {
            _headingWebViewController.destroy();
        }

        if (_footerWebViewController != null) {
            _footerWebViewController.destroy();
        }

        if (_rightMenuWebViewController != null) {
            _rightMenuWebViewController.destroy();
        }

        if (_leftMenuWebViewController != null) {
            _leftMenuWebViewController.destroy();
        }

        if (_topMenuWebViewController != null) {
            _topMenuWebViewController.destroy();
        }
    }
}
