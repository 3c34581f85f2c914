/*
 * Manages a web page as a root element controller plus a list of pushed element controllers, where
 * the last pushed one is the page in front. Every web view made here reports back through this
 * class as its delegate, so URL-override, page start, finish and error callbacks drive the stack,
 * the busy-loading overlay and the error view. A navigation to a new URL pushes a controller just
 * off the right edge and animates it into place, either when loading starts or after it finishes,
 * depending on configuration. reset rebuilds from the starting request, and goBack,
 * navigateToPrevious and removeFromPrevious unwind the stack. Modules, internal URIs and the
 * drag-to-refresh view are handed to the root and every pushed controller.
 */
package com.quarofen.stackpile.controller.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.animation.AnimationListenerAdapter;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.utils.ViewUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.stackpile.StackPileManager;
import com.quarofen.stackpile.config.StackPileConfigDelegate;
import com.quarofen.stackpile.controller.page.element.SPElementController;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.dragtorefresh.WCDragToRefreshView;
import com.quarofen.web.webview.WCWebView;
import com.quarofen.web.webview.WCWebViewController;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Is set as the web view delegate of every element controller it creates, so one instance receives
 * callbacks from all its web views and maps each back to its controller through
 * getElementControllerForWebView.
 */
@SuppressWarnings("unused")
public class SPPageController extends KMViewController implements WCWebViewDelegateInterface
{
    public enum StackPileAnimationDirection
    {
        LEFT(), RIGHT(), UP(), DOWN();
    }

    /**
     * Held weakly, so get() can return null once nothing else keeps the view alive; every use
     * checks for that.
     */
    private WeakReference<KMViewLayout> _busyLoadingView;
    /**
     * Set after the first request to the config delegate, so busyLoadingView() is asked at most
     * once per page controller, even when it returned null.
     */
    private boolean _busyLoadingViewLoaded;
    private WeakReference<KMViewLayout> _errorLoadingView;
    /**
     * Only set when the config delegate returned a view, so errorLoadingView() is asked again on
     * each failure until it supplies one.
     */
    private boolean _errorLoadingViewLoaded;
    /**
     * Bottom page, never part of _stack; removeFromPrevious can destroy it and promote the first
     * pushed controller in its place.
     */
    private SPElementController _rootElementController;
    /**
     * Pushed pages in navigation order; the last entry is the front page, and an empty list means
     * the root is in front.
     */
    private List<SPElementController> _stack = new ArrayList<>();
    /**
     * True from reset until the next page finish or error. While set, shouldOverrideUrlLoading
     * treats the next URL as a first load and hands it to the delegate instead of pushing a new
     * page.
     */
    private boolean _resetting;
    private boolean _showingBusyLoading;
    /**
     * Loaded into the root controller by reset when a reload is needed.
     */
    private WCURLRequest _startingRequest;
    /**
     * Set when a push begins and cleared on the next page finish.
     */
    private boolean _openingPage;
    private SPPageControllerDelegate _delegate;
    private StackPileConfigDelegate.StackPileNavigationType _navigationType;
    /**
     * Set by dismissFailureView when the configured dismiss action is RESET; here it is only
     * exposed through its getter and setter.
     */
    private boolean _destroyOnNextLaunch;
    private boolean _setupFinished;
    private Map<String, WebCoreModule> _modules = new HashMap<>();
    private List<String> _internalUris = new ArrayList<>();
    /**
     * One-shot callback: the first page finish or error after a reset runs it and clears it, or
     * reset runs it itself when nothing is reloaded.
     */
    private CompletionHandler<Void> _afterReset;
    /**
     * Last URL accepted for navigation; the hashtag check compares each new URL against it.
     */
    private String _lastUrl;
    /**
     * Lets onPageFinished keep drawing blocked when the page that finishes is the one that just
     * failed.
     */
    private String _lastFailingUrl;
    private WCDragToRefreshView _dragToRefreshView;
    /**
     * Failed request taken from the web view, reloaded when the error view is dismissed without a
     * reset.
     */
    private String _errorLoadingRequest;

    public SPPageController(Context context)
    {
        // Fills the parent in both directions; the root controller is attached at full display
        // width, with no left offset.
        super(context, new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT));
        _rootElementController = new SPElementController(context);
        _rootElementController.setWebViewDelegate(this);
        _rootElementController.setModules(_modules);
        _rootElementController.setInternalUris(_internalUris);
        _rootElementController.setOpenExternalUrisInBrowser(true);
        getView().addView(_rootElementController.getView());
        _rootElementController.getView().setWidth(DisplayUtils.getDisplayWidth());
        setDragToRefreshView(StackPileManager.getConfigDelegate().getDragToRefreshView());
    }

    public void setResetting(boolean resetting)
    {
        _resetting = resetting;
    }

    public boolean isSetupFinished()
    {
        return _setupFinished;
    }

    public void setSetupFinished(boolean setupFinished)
    {
        _setupFinished = setupFinished;
    }

    public boolean isDestroyOnNextLaunch()
    {
        return _destroyOnNextLaunch;
    }

    public void setDestroyOnNextLaunch(boolean destroyOnNextLaunch)
    {
        _destroyOnNextLaunch = destroyOnNextLaunch;
    }

    public boolean isShowingBusyLoading()
    {
        return _showingBusyLoading;
    }

    public StackPileConfigDelegate.StackPileNavigationType getNavigationType()
    {
        return _navigationType;
    }

    public void setNavigationType(StackPileConfigDelegate.StackPileNavigationType navigationType)
    {
        _navigationType = navigationType;
    }

    public void setDelegate(SPPageControllerDelegate delegate)
    {
        _delegate = delegate;
    }

    /**
     * With immediately false the request is only stored, and takes effect on the next reset.
     */
    public void setStartingRequest(WCURLRequest startingRequest, boolean immediately)
    {
        _startingRequest = startingRequest;

        if (immediately) {
            reset();
        }
    }

    public void setModuleForKey(WebCoreModule module, String key)
    {
        // A later call with the same key replaces the earlier module.
        _modules.put(key, module);
    }

    /**
     * Appends to the shared list used by newly pushed controllers and also forwards the URI to the
     * root and each controller already in the stack. Each loop over the stack here and below walks
     * a copy, so the loop is not disturbed if _stack changes meanwhile.
     */
    public void addInternalUri(String uri)
    {
        _internalUris.add(uri);
        _rootElementController.addInternalUri(uri);
        List<SPElementController> stackCopy = new ArrayList<>(_stack);
        for (SPElementController elementController : stackCopy) {
            elementController.addInternalUri(uri);
        }
    }

    /**
     * Stores the view for future pushes and passes it to the root and every existing pushed
     * controller; the constructor seeds it from the config delegate.
     */
    public void setDragToRefreshView(WCDragToRefreshView dragToRefreshView)
    {
        _dragToRefreshView = dragToRefreshView;
        _rootElementController.setDragToRefreshView(_dragToRefreshView);
        List<SPElementController> stackCopy = new ArrayList<>(_stack);
        for (SPElementController elementController : stackCopy) {
            elementController.setDragToRefreshView(_dragToRefreshView);
        }
    }

    /**
     * Returning false lets the calling web view load the URL itself; returning true stops it, and
     * a new pushed controller carries the request instead. Checks run in order: error page, first
     * load or reset, same page with a different hashtag, and otherwise a push.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url)
    {
        WCWebView webView = (WCWebView) view;

        // make sure the root controller is attached when the stack is empty
        if (_stack.size() == 0 && _rootElementController.getView().getParent() == null) {
            getView().addView(_rootElementController.getView());
            // Sent to the back so later pushed pages draw above it.
            ViewUtils.sendChildToBack(_rootElementController.getView());
        }

        // A blank URL is left to the web view.
        if (StringUtils.isBlank(url)) {
            return false;
        }

        // do nothing while the error page is displayed
        if (StringUtils.isNotBlank(webView.getCurrentUrl())) {
            String loadingErrorResource = StackPileManager.getDefaultManager().loadErrorResource();

            // While the error resource is displayed, navigations from it stay in that web view and
            // nothing is pushed.
            if (StringUtils.endsWith(webView.getCurrentUrl(), loadingErrorResource)) {
                return false;
            }
        }

        // first load of this web view, or a reset in progress
        if (StringUtils.isBlank(webView.getCurrentUrl()) || _resetting) {
            // Clearing the flag here means only the first navigation after a reset bypasses the
            // push logic. Without a delegate the URL falls through to the hashtag check and may
            // still be pushed.
            _lastUrl = url;
            _resetting = false;

            // let the delegate decide
            if (_delegate != null) {
                // The same web view is passed both as the caller and as the target, and the
                // delegate's answer is returned unchanged.
                return _delegate.pageControllerShouldOverrideUrlLoading(this, webView, webView, url);
            }
        }

        // if hashtag navigation is allowed, then compare the current url with the last url without the hashtag if there is one
        if (StackPileManager.getConfigDelegate().allowHashtagNavigation() && StringUtils.isNotEmpty(_lastUrl)) {
            int urlHasHashtagLocation = StringUtils.indexOf(url, "#");
            int lastUrlHasHashtagLocation = StringUtils.indexOf(_lastUrl, "#");

            if ((urlHasHashtagLocation > 0 && lastUrlHasHashtagLocation > 0 &&
                    StringUtils.equalsIgnoreCase(StringUtils.substring(url, 0, urlHasHashtagLocation), StringUtils.substring(_lastUrl, 0, lastUrlHasHashtagLocation))) ||
                    urlHasHashtagLocation > 0 && StringUtils.equalsIgnoreCase(StringUtils.substring(url, 0, urlHasHashtagLocation), _lastUrl)) {
                return false;
            }
        }

        _lastUrl = url;
        _openingPage = true;

        // create a temp controller
        SPElementController tmpElementController = new SPElementController(ContextUtils.getInstance().getApplicationContext(),
                new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), url));
        _stack.add(tmpElementController);

        // setup delegate and modules
        tmpElementController.setWebViewDelegate(this);
        tmpElementController.setModules(_modules);
        tmpElementController.setInternalUris(_internalUris);
        tmpElementController.setOpenExternalUrisInBrowser(true);
        if (_dragToRefreshView != null) {
            tmpElementController.setDragToRefreshView(_dragToRefreshView);
        }

        // give the control to the delegate
        if (_delegate != null && _delegate.pageControllerShouldOverrideUrlLoading(this, webView, tmpElementController.getActiveWebView(), url)) {
            _stack.remove(tmpElementController);
            return true;
        } else {
            // hide keyboard whenever navigating
            InputMethodManager inputManager = (InputMethodManager) ContextUtils.getInstance().getCurrentActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Only a focused view has a window token to close the soft keyboard against.
            View currentViewFocus = ContextUtils.getInstance().getCurrentActivity().getCurrentFocus();
            if (currentViewFocus != null) {
                inputManager.hideSoftInputFromWindow(currentViewFocus.getWindowToken(), 0);
            }

            if (_navigationType != StackPileConfigDelegate.StackPileNavigationType.PANORAMA) {
            }

            // add the view just outside the right edge
            tmpElementController.getView().setWidth(DisplayUtils.getDisplayWidth());
            // Left margin of width minus 1 puts the page just past the right edge, with one pixel
            // on screen; for example, a 1080-pixel display gives margin 1079.
            // animateNextElementControllerIntoPlace later moves it in.
            tmpElementController.getView().setLeftMargin(DisplayUtils.getDisplayWidth() - 1);
            getView().addView(tmpElementController.getView());

            // Detaches the page two places behind the new front, leaving only the front and the
            // one behind it attached. With 2 pushed pages that is the root; with 4, index 1 is
            // detached and indexes 2 and 3 stay.
            if (_stack.size() > 1) {
                if (_stack.size() == 2) {
                    _rootElementController.removeFromParent();
                } else {
                    SPElementController toHide = _stack.get(_stack.size() - 3);
                    toHide.removeFromParent();
                }
            }

        }
        return true;
    }

    @Override
    public void onPageStartAsync(WebView view)
    {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        WCWebView webView = (WCWebView) view;
        // The busy overlay is shown for any web view, including ones this controller does not own;
        // the animation and the delegate call below only happen when a controller owns it.
        setLoading(webView);
        SPElementController elementController = getElementControllerForWebView(webView);

        if (elementController != null) {
            if (!elementController.equals(_rootElementController)) {
                // With BEFORE_LOADING a pushed page slides in as soon as it starts loading; the
                // root never animates.
                if (StackPileManager.getConfigDelegate().getNavigationAnimationType() == StackPileConfigDelegate.StackPileNavigationAnimationType
                        .BEFORE_LOADING) {
                    animateNextElementControllerIntoPlace(elementController);
                }
            }

            if (_delegate != null) {
                _delegate.pageControllerDidStartLoad(this, webView);
            }
        }
    }

    @Override
    public void onPageFinishAsync(WebView view)
    {
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        // Every HTTP authentication request is cancelled, so such pages fail rather than prompt.
        handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        WCWebView webView = (WCWebView) view;

        // Drawing stays blocked for the failed page; onPageFinished uses _lastFailingUrl to keep
        // it blocked when the same URL then finishes.
        webView.setPreventDraw(true);
        _lastFailingUrl = failingUrl;
        // Without delay, unlike a normal finish, so the error view is not covered by the busy
        // overlay.
        removeLoading(webView, false);
        // Ends any reset, so the next navigation goes through the normal push logic.
        _resetting = false;
        setFailure(webView);
        if (_delegate != null) {
            // The numeric error code reaches the delegate as a string, for example -2 becomes
            // "-2".
            _delegate.pageControllerDidReceiveError(this, webView, errorCode + "");
        }
        if (_afterReset != null) {
            _afterReset.onCompletion(null, null);
            _afterReset = null;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        WCWebView webView = (WCWebView) view;

        // Removal waits for the configured delay, giving the page a moment to render before the
        // overlay goes.
        removeLoading(webView, true);
        // keep drawing prevented when the url that just finished is the one that failed
        if (StringUtils.equals(_lastFailingUrl, url)) {
            _lastFailingUrl = null;
        } else {
            webView.setPreventDraw(false);
        }
        _resetting = false;

        SPElementController elementController = getElementControllerForWebView(webView);

        if (elementController != null) {
            // isInitFinishLoading is false only for a pushed page that has not yet finished its
            // first load, which is when AFTER_LOADING animates it in; later finishes and the root
            // skip the animation.
            if (!elementController.isInitFinishLoading() && !elementController.equals(_rootElementController)) {
                if (StackPileManager.getConfigDelegate().getNavigationAnimationType() == StackPileConfigDelegate.StackPileNavigationAnimationType
                        .AFTER_LOADING) {
                    animateNextElementControllerIntoPlace(elementController);
                }
            } else {
                _openingPage = false;
            }

            if (_delegate != null) {
                // false here marks a normal load finish; goBack reports true after popping a page.
                _delegate.pageControllerDidFinishLoad(this, webView, false);
            }
        }

        _openingPage = false;

        // Runs the reset callback after the delegate has seen the first finished page.
        if (_afterReset != null) {
            _afterReset.onCompletion(null, null);
            _afterReset = null;
        }
    }

    /**
     * The page to animate is the front entry. The page behind it is the second-to-last stacked
     * controller, or the root when only one page is pushed.
     */
    private void animateNextElementControllerIntoPlace(SPElementController elementController)
    {
        SPElementController previousElementController = _rootElementController;

        if (_stack.size() > 1) {
            previousElementController = _stack.get(_stack.size() - 2);
        }

        final SPElementController previousElementControllerFinal = previousElementController;
        // Animations are started on the UI thread because Android views may only be changed there.
        ContextUtils.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The pushed view gets a 250 ms MoveAnimation toward 0; in panorama navigation,
                // the page behind gets one toward minus its own width as well.
                final MoveAnimation moveAnimation = new MoveAnimation(0, new KMViewLayout[] {elementController.getView()});
                moveAnimation.setDuration(250);

                elementController.getView().requestLayout();
                elementController.getView().startAnimation(moveAnimation);

                if (_navigationType == StackPileConfigDelegate.StackPileNavigationType.PANORAMA) {
                    MoveAnimation moveAwayAnimation = new MoveAnimation(
                            -previousElementControllerFinal.getView().getWidth(),
                            new KMViewLayout[] {previousElementControllerFinal.getView()});
                    moveAwayAnimation.setDuration(250);

                    previousElementControllerFinal.getView().startAnimation(moveAwayAnimation);
                }
            }
        });
    }

    /**
     * Resets with a callback that does nothing.
     */
    public void reset()
    {
        reset(new CompletionHandler<Void>()
        {
            @Override
            public void onCompletion(Void result, Exception exception)
            {

            }
        });
    }

    /**
     * Tells every page it is going away, drops all child views and stacked controllers, and
     * re-attaches the root at the left edge. removeAllViews also takes off a busy or error overlay
     * that was added to this view.
     */
    public void reset(CompletionHandler<Void> afterReset)
    {
        // Must be set before the root reloads, so the URL-override callback for the starting
        // request goes to the delegate instead of being pushed.
        _resetting = true;

        _afterReset = afterReset;

        for (SPElementController elementController : _stack) {
            if (elementController.getActiveWebView() != null) {
                // "false" is passed here, while goBack passes "true" to the page it removes.
                elementController.getActiveWebView().call("onPageDisappear", "false");
            }
        }

        if (_rootElementController != null && _rootElementController.getActiveWebView() != null) {
            _rootElementController.getActiveWebView().call("onPageDisappear", "false");
        }

        getView().removeAllViews();

        _stack.clear();

        if (_rootElementController != null) {
            _rootElementController.getView().setLeftMargin(0);
            getView().addView(_rootElementController.getView());

            // Reloads the starting request when the event delegate asks for refresh on double
            // loading, or when the root has no URL yet. The early return leaves _afterReset to be
            // run by onPageFinished or onReceivedError.
            if (StackPileManager.getEventDelegate().refreshTabOnDoubleLoading() ||
                    StringUtils.isEmpty(_rootElementController.getActiveWebView().getCurrentUrl())) {
                _rootElementController.load(_startingRequest);
                return;
            }
        }

        // Nothing reloads, so no page finish ends the reset: it ends here.
        _resetting = false;
        if (_afterReset != null) {
            _afterReset.onCompletion(null, null);
            _afterReset = null;
        }
    }

    public void goBack()
    {
        // Does nothing when only the root is showing.
        if (_stack.size() > 0) {
            SPElementController toRemove = _stack.get(_stack.size() - 1);
            if (toRemove != null) {
                toRemove.getActiveWebView().call("onPageDisappear", "true");
            }
            if (_navigationType != StackPileConfigDelegate.StackPileNavigationType.PANORAMA) {
            }

            // hide keyboard whenever navigating
            InputMethodManager inputManager = (InputMethodManager) ContextUtils.getInstance().getCurrentActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View currentViewFocus = ContextUtils.getInstance().getCurrentActivity().getCurrentFocus();
            if (currentViewFocus != null) {
                inputManager.hideSoftInputFromWindow(currentViewFocus.getWindowToken(), 0);
            }

            // The page that will be in front after the pop: one below the front, or the root when
            // only one page is pushed. It is made visible because re-attached pages are added as
            // GONE.
            SPElementController previousElementController = null;

            if (_stack.size() > 1) {
                previousElementController = _stack.get(_stack.size() - 2);
            } else {
                previousElementController = _rootElementController;
            }

            if (previousElementController != null) {
                previousElementController.getView().setVisibility(View.VISIBLE);
            }

            final SPElementController previousElementControllerFinal = previousElementController;
            final SPElementController toRemoveFinal = toRemove;
            final SPPageController controller = this;

            ContextUtils.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The front page slides over 250 ms toward its own width. The stack is only
                    // changed once this animation ends.
                    final MoveAnimation moveAnimation = new MoveAnimation(toRemoveFinal.getView().getWidth(), new KMViewLayout[] {toRemoveFinal.getView()});
                    moveAnimation.setDuration(250);
                    moveAnimation.setAnimationListener(new AnimationListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // Posted to a Handler, so the stack changes run after the animation
                            // callback has returned.
                            new Handler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Before the pop, the page that will be second from the front
                                    // is re-attached behind, as GONE. Example: with 3 pushed
                                    // pages, index 0 is re-attached, index 2 is removed, and index
                                    // 0 now sits behind index 1.
                                    if (_stack.size() > 1) {
                                        if (_stack.size() == 2) {
                                            if (_rootElementController.getView().getParent() == null) {
                                                _rootElementController.getView().setVisibility(View.GONE);
                                                getView().addView(_rootElementController.getView());
                                                ViewUtils.sendChildToBack(_rootElementController.getView());
                                            }
                                        } else {
                                            SPElementController toShow = _stack.get(_stack.size() - 3);
                                            if (toShow.getView().getParent() == null) {
                                                toShow.getView().setVisibility(View.GONE);
                                                getView().addView(toShow.getView());
                                                ViewUtils.sendChildToBack(toShow.getView());
                                            }
                                        }
                                    }
                                    // The popped controller is taken out of the stack, detached
                                    // and destroyed, so it cannot be reused.
                                    _stack.remove(toRemoveFinal);
                                    toRemoveFinal.removeFromParent();
                                    toRemoveFinal.destroy();

                                    SPElementController inFront;
                                    if (_stack.size() >= 1) {
                                        inFront = _stack.get(_stack.size() - 1);
                                    } else {
                                        inFront = _rootElementController;
                                    }
                                    if (_delegate != null) {
                                        // The new front page is reported as a finished load with
                                        // true, or the root when the stack is now empty.
                                        _delegate.pageControllerDidFinishLoad(controller, inFront.getActiveWebView(), true);
                                    }
                                }
                            });
                        }
                    });
                    toRemoveFinal.getView().startAnimation(moveAnimation);

                    // In panorama mode the page behind slides back toward 0 at the same time, with
                    // a listener that does nothing.
                    if (_navigationType == StackPileConfigDelegate.StackPileNavigationType.PANORAMA) {
                        if (previousElementControllerFinal != null) {
                            final MoveAnimation moveFrontAnimation = new MoveAnimation(0, new KMViewLayout[] {previousElementControllerFinal.getView()});
                            moveFrontAnimation.setDuration(250);
                            moveFrontAnimation.setAnimationListener(new AnimationListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animation animation)
                                {

                                }
                            });

                            previousElementControllerFinal.getView().startAnimation(moveFrontAnimation);
                        }
                    }
                }
            });
        }
    }

    public void go(WCURLRequest request)
    {
        // Loads into the front page's web view controller and does not push a new page.
        getActiveWebViewController().loadRequest(request);
    }

    public boolean isBusyLoading()
    {
        // Checks only the front page's web view.
        return !getActiveWebView().isDoneLoading();
    }

    public boolean canGoBack()
    {
        // True only while a pushed page exists; the root itself can never be popped.
        return _stack.size() > 0;
    }

    /**
     * The web view argument is not consulted; the one shared overlay is moved onto this page
     * controller.
     */
    public void setLoading(WCWebView webView)
    {
        if (_busyLoadingView == null && !_busyLoadingViewLoaded) {
            _busyLoadingView = new WeakReference<>(StackPileManager.getConfigDelegate().busyLoadingView());
            _busyLoadingViewLoaded = true;
        }

        if (_busyLoadingView != null) {
            KMViewLayout busyLoadingView = _busyLoadingView.get();
            if (busyLoadingView != null) {
                // ensure busyLoadingView is not already added to a different view
                if (busyLoadingView.getParent() != null) {
                    ((ViewGroup) busyLoadingView.getParent()).removeView(busyLoadingView);
                    // An Android view can have only one parent, so the overlay leaves any earlier
                    // parent, and its animation is stopped, before it is added again.
                    StackPileManager.getConfigDelegate().stopAnimateBusyLoadingView();
                }

                // let the loading layer take the clicks instead of the views below it
                busyLoadingView.setClickable(true);
                // Added last, so it draws above every page.
                getView().addView(_busyLoadingView.get());
                StackPileManager.getConfigDelegate().startAnimateBusyLoadingView();
                _showingBusyLoading = true;
            }
        }
    }

    public void removeLoading(boolean withDelay)
    {
        removeLoading(null, withDelay);
    }

    /**
     * Returns at once if no overlay was ever requested.
     */
    public void removeLoading(WCWebView webView, boolean withDelay)
    {
        if (_busyLoadingView == null) {
            return;
        }
        final KMViewLayout busyLoadingView = _busyLoadingView.get();

        if (busyLoadingView != null && busyLoadingView.getParent() != null) {
            if (withDelay) {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again when the delay ends, because the overlay may have been
                        // removed or moved in the meantime.
                        if (busyLoadingView.getParent() != null) {
                            removeLoadingFromSuperView();
                        }
                    }
                }, StackPileManager.getConfigDelegate().busyLoadingRemoveDelay());
            } else {
                removeLoadingFromSuperView();
            }
        }
    }

    public void removeLoadingFromSuperView()
    {
        // Detaches the overlay, stops its animation and clears the showing flag.
        KMViewLayout busyLoadingView = _busyLoadingView.get();
        if (busyLoadingView != null) {
            ((ViewGroup) busyLoadingView.getParent()).removeView(busyLoadingView);
            StackPileManager.getConfigDelegate().stopAnimateBusyLoadingView();
            _showingBusyLoading = false;
        }
    }

    public void setFailure(WCWebView webView)
    {
        // Recorded before anything else, so dismissing the error view reloads this request.
        _errorLoadingRequest = webView.getLastFailureRequest();
        if (_errorLoadingView == null && !_errorLoadingViewLoaded) {
            KMViewLayout errorLoadingView = StackPileManager.getConfigDelegate().errorLoadingView();
            if (errorLoadingView != null) {
                _errorLoadingView = new WeakReference<>(errorLoadingView);
                _errorLoadingViewLoaded = true;
            }
        }

        // if an error view is provided, show it
        if (_errorLoadingView != null) {
            // The listener consumes every touch, so nothing below the error view reacts while it
            // is shown; dismissFailureView decides whether a touch closes it.
            _errorLoadingView.get().setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    dismissFailureView(motionEvent);
                    return true;
                }
            });

            // A view still shown for an earlier failure leaves its parent first.
            if (_errorLoadingView.get().getParent() != null) {
                ((ViewGroup) _errorLoadingView.get().getParent()).removeView(_errorLoadingView.get());
            }

            // PAGE shows the error view inside this page controller's view; any other display mode
            // adds it to the window's root view, covering the whole screen.
            if (StackPileManager.getConfigDelegate().errorLoadingViewDisplay() == StackPileConfigDelegate.StackPileErrorDisplay.PAGE) {
                getView().addView(_errorLoadingView.get());
            } else {
                ((ViewGroup) getView().getRootView()).addView(_errorLoadingView.get());
            }

        // otherwise try to load our local error screen
        } else {
            // Without a configured error view, the failing web view loads the error resource
            // itself; shouldOverrideUrlLoading then ignores navigations from that page.
            String loadingErrorResource = StackPileManager.getDefaultManager().loadErrorResource();
            if (StringUtils.isNotBlank(loadingErrorResource)) {
                webView.loadUrl(loadingErrorResource);
            }
        }
    }

    public void dismissFailureView(MotionEvent motionEvent)
    {
        // Only a touch-down counts, and only when the front web view is not loading, so taps
        // during a retry are swallowed.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !getActiveWebView().isLoading()) {
            if (StackPileManager.getConfigDelegate().errorLoadingViewDismiss() == StackPileConfigDelegate.StackPileErrorDismissAction.RESET) {
                // Detaches the error view, marks the controller for destruction on next launch,
                // resets to the starting request and posts "STACKPILE_RESET" through the
                // notification center.
                _destroyOnNextLaunch = true;
                ((ViewGroup) _errorLoadingView.get().getParent()).removeView(_errorLoadingView.get());
                reset();
                SimpleNotificationCenter.getInstance().notify("STACKPILE_RESET");
            } else {
                ((ViewGroup) _errorLoadingView.get().getParent()).removeView(_errorLoadingView.get());
                // Otherwise the failed request is reloaded in the active web view after a 200 ms
                // pause, waited off the calling thread; the reload itself runs on the UI thread.
                Thread dismissErrorLoadingViewThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            // short pause before reloading the failed request
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // An interrupted pause is only printed; the reload still runs.
                            e.printStackTrace();
                        }
                        ContextUtils.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Loads into whichever web view is in front when this runs.
                                getActiveWebView().loadUrl(_errorLoadingRequest);
                            }
                        });
                    }
                });
                dismissErrorLoadingViewThread.start();
            }
        }
    }

    /**
     * Web view of the front page, or of the root when nothing is pushed.
     */
    public WCWebView getActiveWebView()
    {
        return getActiveWebViewController().getWebView();
    }

    /**
     * Takes the last entry of the root-plus-stack list; the list is only non-empty when a root
     * exists or a page is pushed.
     */
    public WCWebViewController getActiveWebViewController()
    {
        List<WCWebViewController> activeWebViewControllerStack = getActiveWebViewControllerStack();

        return activeWebViewControllerStack.get(activeWebViewControllerStack.size() - 1);
    }

    /**
     * Index 0 is the root's web view, followed by the pushed pages in order, with the front page
     * last.
     */
    public List<WCWebView> getActiveWebViewStack()
    {
        List<WCWebView> webViewStack = new ArrayList<>();
        webViewStack.add(_rootElementController.getActiveWebView());
        List<SPElementController> stackCopy = new ArrayList<>(_stack);
        for (SPElementController elementController : stackCopy) {
            webViewStack.add(elementController.getActiveWebView());
        }

        return webViewStack;
    }

    public List<WCWebViewController> getActiveWebViewControllerStack()
    {
        List<WCWebViewController> webViewStack = new ArrayList<>();
        if (_rootElementController != null) {
            webViewStack.add(_rootElementController.getActiveWebViewController());
        }

        List<SPElementController> stackCopy = new ArrayList<>(_stack);
        for (SPElementController elementController : stackCopy) {
            webViewStack.add(elementController.getActiveWebViewController());
        }

        return webViewStack;
    }

    /**
     * Matches only each controller's active web view and returns null when none matches;
     * getElementControllerForWebView below matches any web view a controller owns.
     */
    public SPElementController getElementControllerForActiveWebView(WCWebView webView)
    {
        if (!_rootElementController.getActiveWebView().equals(webView)) {
            List<SPElementController> stackCopy = new ArrayList<>(_stack);
            for (SPElementController controller : stackCopy) {
                if (controller.getActiveWebView().equals(webView)) {
                    return controller;
                }
            }
        } else {
            return _rootElementController;
        }
        return null;
    }

    public SPElementController getElementControllerForWebView(WCWebView webView)
    {
        // Checks the root first, then pushed pages from oldest to newest; returns null for a web
        // view no controller owns, which makes callers skip their controller-specific work.
        if (!_rootElementController.getWebViews().contains(webView)) {
            List<SPElementController> stackCopy = new ArrayList<>(_stack);
            for (SPElementController controller : stackCopy) {
                if (controller.getWebViews().contains(webView)) {
                    return controller;
                }
            }
        } else {
            return _rootElementController;
        }
        return null;
    }

    /**
     * Detached pages are resized too, so a page that is re-attached later already matches the
     * frame.
     */
    public void updateFrame(KMViewLayout.LayoutParams stackFrame)
    {
        getView().setLayoutParams(stackFrame);

        if (_rootElementController != null) {
            _rootElementController.getView().setWidth(stackFrame.width);
            _rootElementController.getView().setHeight(stackFrame.height);
        }

        List<SPElementController> stackCopy = new ArrayList<>(_stack);
        for (SPElementController elementController : stackCopy) {
            elementController.getView().setWidth(stackFrame.width);
            elementController.getView().setHeight(stackFrame.height);
        }
    }

    /**
     * The sign of the index is ignored; only 1 up to the stack size is accepted, otherwise the
     * callback gets "false". Example with pushed [A, B, C] and C in front: -1 removes B and
     * re-attaches A behind C, -2 removes A, and -3 replaces the root.
     */
    public void removeFromPrevious(int negativeIndex, String callback, WCWebView webView)
    {
        int positiveNegativeIndex = Math.abs(negativeIndex);

        // report failure if the index is out of range
        if (positiveNegativeIndex == 0 || positiveNegativeIndex > _stack.size()) {
            webView.call(callback, "false");
            return;
        }

        if (positiveNegativeIndex < _stack.size()) {
            // Size minus index minus 1 picks the page that many places behind the front; the front
            // page itself is never removed here.
            SPElementController toRemove = _stack.get(_stack.size() - positiveNegativeIndex - 1);
            if (toRemove.getView().getParent() != null) {
                toRemove.removeFromParent();
            }
            toRemove.destroy();
            _stack.remove(toRemove);

            // if the one directly behind the front was removed, attach the next one behind
            if (positiveNegativeIndex == 1) {
                if (_stack.size() > 1) {
                    SPElementController toAdd = _stack.get(_stack.size() - 2);
                    if (toAdd.getView().getParent() == null) {
                        toAdd.getView().setVisibility(View.GONE);
                        getView().addView(toAdd.getView());
                        ViewUtils.sendChildToBack(toAdd.getView());
                    }
                } else {
                    if (_rootElementController.getView().getParent() == null) {
                        _rootElementController.getView().setVisibility(View.GONE);
                        getView().addView(_rootElementController.getView());
                        ViewUtils.sendChildToBack(_rootElementController.getView());
                    }
                }
            }

            webView.call(callback, "true");
        } else {
            // An index equal to the stack size targets the root: it is detached and destroyed, and
            // the oldest pushed page becomes the new root and leaves the stack.
            if (_rootElementController.getView().getParent() != null) {
                _rootElementController.removeFromParent();
            }
            _rootElementController.destroy();
            SPElementController replacementForRootController = _stack.get(0);
            _rootElementController = replacementForRootController;
            _stack.remove(0);
            webView.call(callback, "true");
        }
    }

    /**
     * Jumps back that many pages, silently ignoring indexes of 0 or beyond the stack size. Pages
     * between are removed at once, and only the front page gets the animated goBack. Example with
     * pushed [A, B, C, D], -3 removes C then B, re-attaches A behind D, and goBack pops D so A is
     * in front.
     */
    public void navigateToPrevious(int negativeIndex, WCWebView webView)
    {
        int positiveNegativeIndex = Math.abs(negativeIndex);

        // return in case we cannot navigate back far enough
        if (positiveNegativeIndex == 0 || positiveNegativeIndex > _stack.size()) {
            return;
        }

        if (positiveNegativeIndex == 1) {
            goBack();
        } else {
            int controllersToRemove = positiveNegativeIndex - 1;
            for (int idx = 0; idx < controllersToRemove; ++idx) {
                // The page directly behind the front is removed each time, so the front stays at
                // the end while the pages behind it are dropped.
                SPElementController toRemove = _stack.get(_stack.size() - 2);
                if (toRemove.getView().getParent() != null) {
                    toRemove.removeFromParent();
                }
                toRemove.destroy();
                _stack.remove(toRemove);
            }

            if (_stack.size() > 1) {
                SPElementController toAdd = _stack.get(_stack.size() - 2);
                if (toAdd.getView().getParent() == null) {
                    toAdd.getView().setVisibility(View.GONE);
                    getView().addView(toAdd.getView());
                    ViewUtils.sendChildToBack(toAdd.getView());
                }
            } else {
                if (_rootElementController.getView().getParent() == null) {
                    _rootElementController.getView().setVisibility(View.GONE);
                    getView().addView(_rootElementController.getView());
                    ViewUtils.sendChildToBack(_rootElementController.getView());
                }
            }
            goBack();
        }
    }

    public WCURLRequest getStartingRequest(){
        return _startingRequest;
    }

    @Override
    public void destroy()
    {
        // Destroys the root and each pushed controller through their own destroy methods.
        if (_rootElementController != null) {
            _rootElementController.destroy();
        }

        List<SPElementController> stackCopy = new ArrayList<>(_stack);
        for (SPElementController controller : stackCopy) {
            if (controller != null) {
                controller.destroy();
            }
        }
    }
}
