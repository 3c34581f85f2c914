/*
 * Callbacks a page controller sends to its listener about a WCWebView: whether a URL load should
 * be overridden, given the old and new web view, plus load start, load finish with a success flag,
 * and errors as text.
 */
package com.quarofen.stackpile.controller.page;

import com.quarofen.web.webview.WCWebView;

public interface SPPageControllerDelegate {
    boolean pageControllerShouldOverrideUrlLoading(SPPageController pageController, WCWebView webView, WCWebView newWebView, String url);
    void pageControllerDidStartLoad(SPPageController pageController, WCWebView webView);
    void pageControllerDidFinishLoad(SPPageController pageController, WCWebView webView, boolean success);
    void pageControllerDidReceiveError(SPPageController pageController, WCWebView webView, String error);
}
