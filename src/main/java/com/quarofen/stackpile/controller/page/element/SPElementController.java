/*
 * Shows up to three web-view controllers (left, center, right) in a swipeable pager, so a reader
 * can move between neighbouring web pages. The center page loads first. Once paging is enabled and
 * the page has finished, fixContentSize rotates the roles after a swipe and drops the page that
 * fell out of reach. It then asks the center page's script for previousScrollingPage and
 * nextScrollingPage to build new neighbours. Modules, internal URIs, the drag-to-refresh view and
 * the external-URI flag are stored for createWebViewController and also pushed to existing web
 * views. Web-view callbacks are filtered so that mostly the active page's events reach the
 * secondary delegate.
 */
package com.quarofen.stackpile.controller.page.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.stackpile.StackPileManager;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.dragtorefresh.WCDragToRefreshView;
import com.quarofen.web.webview.WCWebView;
import com.quarofen.web.webview.WCWebViewController;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SPElementController extends KMViewController implements WCWebViewDelegateInterface, ViewPager.OnPageChangeListener {
    private WCDragToRefreshView _dragToRefreshView;
    private boolean _openExternalUrisInBrowser;
    private List<String> _internalUris;
    private Map<String, WebCoreModule> _modules;
    /**
     * Outside listener that receives the filtered web-view callbacks.
     */
    private WCWebViewDelegateInterface _secondaryWebViewDelegate;
    private SPViewPager _webViewContainer;
    private SPPagerAdapter _webViewContainerAdapter;
    private WCWebViewController _leftWebViewController;
    private WCWebViewController _rightWebViewController;
    private WCWebViewController _centerWebViewController;
    /**
     * Each side flag is true once that neighbour is settled. fixContentSize sets both to false,
     * returns early while either is still false, and its polling thread waits for both before
     * re-enabling dragging.
     */
    private boolean _leftFixed = true;
    private boolean _rightFixed = true;
    /**
     * Set by enablePageScrolling for the center web view. Once set, finishing the initial load
     * builds the neighbour pages.
     */
    private boolean _paging;
    /**
     * Becomes true the first time the active page reports it has finished loading.
     */
    private boolean _initFinishLoading;

    public SPElementController(Context context, WCURLRequest urlRequest) {
        super(context, new KMViewLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _webViewContainer = new SPViewPager(context);
        _webViewContainer.setViewController(this);
        _webViewContainer.setDragEnabled(true);
        _webViewContainer.setOnPageChangeListener(this);
        _webViewContainerAdapter = new SPPagerAdapter();
        _webViewContainer.setAdapter(_webViewContainerAdapter);

        getView().addView(_webViewContainer);

        _modules = new HashMap<String, WebCoreModule>();
        _internalUris = new ArrayList<String>();

        // The one-argument constructor reaches this line with a null request.
        load(urlRequest);
    }

    public SPElementController(Context context) {
        this(context, null);
    }

    public void setWebViewDelegate(WCWebViewDelegateInterface webViewDelegate) {
        _secondaryWebViewDelegate = webViewDelegate;
    }

    /**
     * Stored so web views created later get the module, and pushed to each existing web view now.
     * Reusing a key replaces the earlier module.
     */
    public void setModuleForKey(WebCoreModule module, String key) {
        _modules.put(key, module);

        if(_centerWebViewController != null) {
            _centerWebViewController.getWebView().setModule(key, module);
        }
        if(_leftWebViewController != null) {
            _leftWebViewController.getWebView().setModule(key, module);
        }
        if(_rightWebViewController != null) {
            _rightWebViewController.getWebView().setModule(key, module);
        }
    }

    public void setModules(Map<String, WebCoreModule> modules) {
        // Only the stored map is cleared here. Existing web views receive the new entries through
        // setModuleForKey.
        _modules.clear();

        for(Map.Entry<String, WebCoreModule> module : modules.entrySet()) {
            setModuleForKey(module.getValue(), module.getKey());
        }
    }

    public void addInternalUri(String internalUri) {
        // Kept in a list, so adding the same URI twice stores it twice.
        _internalUris.add(internalUri);

        if(_centerWebViewController != null) {
            _centerWebViewController.getWebView().addInternalUri(internalUri);
        }
        if(_rightWebViewController != null) {
            _rightWebViewController.getWebView().addInternalUri(internalUri);
        }
        if(_leftWebViewController != null) {
            _leftWebViewController.getWebView().addInternalUri(internalUri);
        }
    }

    public void setInternalUris(List<String> internalUris) {
        _internalUris.clear();

        for(String internalUri : internalUris) {
            addInternalUri(internalUri);
        }
    }

    public void setDragToRefreshView(WCDragToRefreshView dragToRefreshView) {
        _dragToRefreshView = dragToRefreshView;

        // A null view is stored, so later web views get none, but it is not pushed to web views
        // that already exist.
        if(_centerWebViewController != null && _dragToRefreshView != null) {
            _centerWebViewController.getWebView().setDragToRefreshView(_dragToRefreshView);
        }
        if(_leftWebViewController != null && _dragToRefreshView != null) {
            _leftWebViewController.getWebView().setDragToRefreshView(_dragToRefreshView);
        }
        if(_rightWebViewController != null && _dragToRefreshView != null) {
            _rightWebViewController.getWebView().setDragToRefreshView(_dragToRefreshView);
        }
    }

    public void setOpenExternalUrisInBrowser(boolean openExternalUrisInBrowser) {
        _openExternalUrisInBrowser = openExternalUrisInBrowser;

        if(_centerWebViewController != null) {
            _centerWebViewController.getWebView().setOpenExternalUrisInBrowser(openExternalUrisInBrowser);
        }
        if(_rightWebViewController != null) {
            _rightWebViewController.getWebView().setOpenExternalUrisInBrowser(openExternalUrisInBrowser);
        }
        if(_leftWebViewController != null) {
            _leftWebViewController.getWebView().setOpenExternalUrisInBrowser(openExternalUrisInBrowser);
        }
    }

    public void load(WCURLRequest urlRequest) {
        // If a page is already showing, the request loads into whichever page is active. Otherwise
        // the center controller is built, neighbours are cleared, and its view becomes the
        // adapter's only page.
        if(this.getActiveWebView() != null) {
            this.getActiveWebViewController().loadRequest(urlRequest);
        }
        else {
            _centerWebViewController = this.createWebViewController();
            _rightWebViewController = null;
            _leftWebViewController = null;

            _webViewContainerAdapter.addView(_centerWebViewController.getView());
            _centerWebViewController.loadRequest(urlRequest);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Only the center web view asks the secondary delegate. Every other web view, or a missing
        // delegate, gives false.
        if(_centerWebViewController != null && _centerWebViewController.getWebView() != null && _centerWebViewController.getWebView().equals(webView) && _secondaryWebViewDelegate != null) {
            return _secondaryWebViewDelegate.shouldOverrideUrlLoading(webView, url);
        }

        return false;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if(_secondaryWebViewDelegate != null) {
            if(_paging) {

            }

            // Events from neighbour pages loading off screen are not forwarded. The delegate hears
            // about them later, through onPageScrollStateChanged.
            if(getActiveWebViewController().getWebView().equals(webView)) {
                _secondaryWebViewDelegate.onPageStarted(webView, url, favicon);
            }
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Errors from web views that are not active are dropped.
        if(!getActiveWebViewController().getWebView().equals(webView)) {
            return;
        }

        if(_secondaryWebViewDelegate != null) {
            _secondaryWebViewDelegate.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        if(!getActiveWebViewController().getWebView().equals(webView)) {
            return;
        }

        if(_secondaryWebViewDelegate != null) {
            _secondaryWebViewDelegate.onReceivedHttpAuthRequest(webView, handler, host, realm);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if(_paging) {

        }

        // When the active page finishes, the delegate is told and the first load is marked done.
        // If paging was already requested, the neighbours are built now: enablePageScrolling with
        // the center web view calls fixContentSize because the flag is set.
        if(getActiveWebViewController() != null && getActiveWebViewController().getWebView() != null && getActiveWebViewController().getWebView().equals(webView)) {
            if(_secondaryWebViewDelegate != null) {
                _secondaryWebViewDelegate.onPageFinished(webView, url);
            }
            _initFinishLoading = true;
            if(_paging) {
                enablePageScrolling(_centerWebViewController.getWebView());
            }
        }
    }

    public WCWebViewController getActiveWebViewController() {
        // Focus is requested first so that the pager's focused child reflects the page on screen.
        // Any exception from this is ignored.
        try {
            _webViewContainer.requestFocus();
        }
        catch (Exception ex) {

        }
        View view = _webViewContainer.getFocusedChild();

        // Falls back to the center controller when the focused child is neither neighbour, or when
        // nothing has focus. The result is null only when there is no center controller and no
        // neighbour matches.
        WCWebViewController activeWebViewController = _centerWebViewController;

        if(_leftWebViewController != null && _leftWebViewController.getView() == view) {
            activeWebViewController = _leftWebViewController;
        }
        else if(_rightWebViewController != null && _rightWebViewController.getView() == view) {
            activeWebViewController = _rightWebViewController;
        }

        return activeWebViewController;
    }

    public WCWebView getActiveWebView() {
        // Each call to getActiveWebViewController requests focus again.
        return this.getActiveWebViewController() == null ? null : this.getActiveWebViewController().getWebView();
    }

    public WCWebViewController getCenterWebViewController() {
        return _centerWebViewController;
    }

    public WCWebView getCenterWebView() {
        return _centerWebViewController.getWebView();
    }

    public List<WCWebView> getWebViews() {
        // Order is center, left, right, skipping empty slots.
        List<WCWebView> webViews = new ArrayList<WCWebView>();

        if(_centerWebViewController != null) {
            webViews.add(_centerWebViewController.getWebView());
        }

        if(_leftWebViewController != null) {
            webViews.add(_leftWebViewController.getWebView());
        }

        if(_rightWebViewController != null) {
            webViews.add(_rightWebViewController.getWebView());
        }

        return webViews;
    }

    public List<WCWebViewController> getWebViewControllers() {
        List<WCWebViewController> webViewControllers = new ArrayList<WCWebViewController>();

        if(_centerWebViewController != null) {
            webViewControllers.add(_centerWebViewController);
        }

        if(_leftWebViewController != null) {
            webViewControllers.add(_leftWebViewController);
        }

        if(_rightWebViewController != null) {
            webViewControllers.add(_rightWebViewController);
        }

        return webViewControllers;
    }

    /**
     * Builds a configured controller but does not add its view to the pager; callers do that.
     * Setting this object as delegate routes the web view's callbacks through the filters above.
     */
    public WCWebViewController createWebViewController() {
        WCWebViewController newWebViewController = new WCWebViewController(false);
        newWebViewController.getWebView().setInternalUris(_internalUris);
        newWebViewController.getWebView().setOpenExternalUrisInBrowser(_openExternalUrisInBrowser);
        // Runs after the internal URIs and external-URI flag are set.
        StackPileManager.getConfigDelegate().configureWebView(newWebViewController.getWebView());
        newWebViewController.getWebView().setDelegate(SPElementController.this);

        // The config delegate decides between a transparent and a white background, applied to
        // both the controller's view and its web view.
        if(StackPileManager.getConfigDelegate().isTransparent()) {
            newWebViewController.getView().setBackgroundColor(Color.TRANSPARENT);
            newWebViewController.getWebView().setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            newWebViewController.getView().setBackgroundColor(Color.WHITE);
            newWebViewController.getWebView().setBackgroundColor(Color.WHITE);
        }
        // Modules are copied in, so modules added later through setModuleForKey reach this web
        // view only because that method updates existing views.
        newWebViewController.getWebView().getModules().putAll(_modules);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Over-scroll glow is turned off on API level 9 and above.
            newWebViewController.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        if(_dragToRefreshView != null) {
            newWebViewController.getWebView().setDragToRefreshView(_dragToRefreshView);
        }

        return newWebViewController;
    }

    public void fixContentSize() {
        // Guard against re-entry: a previous call is still building a neighbour, so do nothing.
        if(_rightFixed == false || _leftFixed == false) {
            return;
        }

        _rightFixed = false;
        _leftFixed = false;
        _webViewContainer.setDragEnabled(false);

        // re-enable dragging once both neighbouring pages are settled
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!_leftFixed || !_rightFixed) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ContextUtils.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _webViewContainer.setDragEnabled(true);
                    }
                });
            }
        });
        thread.start();

        WCWebViewController activeWebViewController = getActiveWebViewController();

        // After a swipe, the roles rotate toward the page now on screen. Example: pages [A, B, C]
        // with B in the center. Swiping to A makes A the center and B the right page, while C is
        // told onPageDisappear and removed from the pager. The left slot is cleared so it can be
        // refilled below.
        if(!activeWebViewController.equals(_centerWebViewController)) {
            if(activeWebViewController.equals(_leftWebViewController)) {
                WCWebViewController crossoverWebViewController = _rightWebViewController;
                _rightWebViewController = _centerWebViewController;
                _centerWebViewController = _leftWebViewController;

                if(crossoverWebViewController != null) {
                    crossoverWebViewController.getWebView().call("onPageDisappear");
                    _webViewContainerAdapter.removeView(_webViewContainer, crossoverWebViewController.getView());
                    // After the removal the new center sits at index 0.
                    _webViewContainer.setCurrentItem(0);
                }

                _leftWebViewController = null;
            }

            // Mirror case: swiping right on [A, B, C] makes C the center and B the left page, and
            // A is removed.
            if(activeWebViewController.equals(_rightWebViewController)) {
                WCWebViewController crossoverWebViewController = _leftWebViewController;
                _leftWebViewController = _centerWebViewController;
                _centerWebViewController = _rightWebViewController;

                if(crossoverWebViewController != null) {
                    crossoverWebViewController.getWebView().call("onPageDisappear");
                    _webViewContainerAdapter.removeView(_webViewContainer, crossoverWebViewController.getView());
                    _webViewContainer.setCurrentItem(2);
                }

                _rightWebViewController = null;
            }
        }

        // The left neighbour is built only when its slot is empty and the center page has finished
        // loading. Otherwise this side counts as settled right away.
        if(_leftWebViewController == null && _centerWebViewController.getWebView().isDoneLoading()) {

            _centerWebViewController.getWebView().getVariable("previousScrollingPage", new CompletionHandler<Object>() {
                @Override
                public void onCompletion(Object result, Exception error) {
                    // The script variable arrives through a callback. A null or blank value means
                    // there is no previous page, so the side is marked settled without a
                    // neighbour.
                    final String previousPageURLString = (String) result;

                    if(StringUtils.isNotBlank(previousPageURLString)) {
                        ContextUtils.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any left page created in the meantime is discarded before the
                                // new one replaces it.
                                if(_leftWebViewController != null) {
                                    _webViewContainerAdapter.removeView(_webViewContainer, _leftWebViewController.getView());
                                }

                                _leftWebViewController = createWebViewController();

                                _leftWebViewController.loadUrl(previousPageURLString);
                                // Inserted at index 0 so it sits before the center page.
                                _webViewContainerAdapter.addView(_leftWebViewController.getView(), 0);
                                // The flag is set only after the view is in the pager, so the
                                // polling thread re-enables dragging after the page exists.
                                _leftFixed = true;
                            }
                        });
                    }
                    else {
                        _leftFixed = true;
                    }
                }
            });
        }
        else {
            _leftFixed = true;
        }


        if(_rightWebViewController == null && _centerWebViewController.getWebView().isDoneLoading()) {
            _centerWebViewController.getWebView().getVariable("nextScrollingPage", new CompletionHandler<Object>() {
                @Override
                public void onCompletion(Object result, Exception error) {
                    final String nextPageURLString = (String) result;

                    if(StringUtils.isNotBlank(nextPageURLString)) {
                        ContextUtils.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(_rightWebViewController != null) {
                                    _webViewContainerAdapter.removeView(_webViewContainer, _rightWebViewController.getView());
                                }

                                _rightWebViewController = createWebViewController();

                                _rightWebViewController.loadUrl(nextPageURLString);
                                // If the pager holds fewer than two pages, the adapter appends
                                // instead. For example, a lone center page at index 0 gets this
                                // one at index 1.
                                _webViewContainerAdapter.addView(_rightWebViewController.getView(), 2);
                                _rightFixed = true;
                            }
                        });
                    }
                    else {
                        _rightFixed = true;
                    }
                }
            });
        }
        else {
            _rightFixed = true;
        }

        if(_centerWebViewController != null) {
            // Runs on every call, including after a rotation, so the page now in the center is
            // told it appeared.
            _centerWebViewController.getWebView().call("onPageAppear");
        }

    }

    public void enablePageScrolling(WCWebView webView) {
        // For the center web view, paging is only switched on. Neighbours are built immediately if
        // the first load is done, or else by onPageFinished. A different active web view builds
        // them at once.
        if(webView.equals(_centerWebViewController.getWebView())) {
            _paging = true;
            if(_initFinishLoading) {
                fixContentSize();
            }
        }
        else if(webView.equals(getActiveWebView())) {
            fixContentSize();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When a swipe comes to rest on a neighbour, the delegate never saw that page load because
        // it loaded off screen. Start and finish are replayed for it, then fixContentSize rotates
        // the roles.
        if(state == ViewPager.SCROLL_STATE_IDLE && getActiveWebViewController() != _centerWebViewController) {
            if(_secondaryWebViewDelegate != null) {
                _secondaryWebViewDelegate.onPageStarted(getActiveWebView(), getActiveWebView().getCurrentUrl(), null);
                _secondaryWebViewDelegate.onPageFinished(getActiveWebView(), getActiveWebView().getCurrentUrl());
            }
            fixContentSize();
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    public boolean isInitFinishLoading() {
        return _initFinishLoading;
    }

    @Override
    public void onPageStartAsync(WebView webView) {

    }

    @Override
    public void onPageFinishAsync(final WebView webView) {
        // Waits 200 ms on a background thread, then calls the page's window.onPageAppear on the UI
        // thread. The finally block makes the call happen even if the sleep is interrupted.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    ContextUtils.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((WCWebView) webView).call("window.onPageAppear");
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void destroy() {
        // Only controllers that exist and still have a web view are destroyed.
        if(_centerWebViewController != null && _centerWebViewController.getWebView() != null) {
            _centerWebViewController.destroy();
        }
        if(_leftWebViewController != null && _leftWebViewController.getWebView() != null) {
            _leftWebViewController.destroy();
        }
        if(_rightWebViewController != null && _rightWebViewController.getWebView() != null) {
            _rightWebViewController.destroy();
        }
    }

}
