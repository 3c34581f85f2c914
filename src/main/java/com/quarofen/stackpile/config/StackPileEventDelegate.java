package com.quarofen.stackpile.config;

import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.webview.WCWebView;

/**
 * User events triggered by the user.
 */
public interface StackPileEventDelegate {

    /**
     * The StackPileController has been initialized.
     *
     * @param stackpileViewController StackPile instance
     */
    void stackPileViewControllerHasBeenInitialized(StackPileViewController stackpileViewController);

    /**
     * Checks that if we should use footers for an url.
     *
     * @param url URL
     * @return require footer
     */
    boolean requireFooterForURL(String url);

    /**
     * Checks whether the hardware back button close the menu if it is open.
     *
     * @return {@code true} the back button closes the menu.
     */
    boolean backButtonsClosesMenu();

    /**
     * Checks if it should go to the landing location before close the app.
     *
     * @return yes or no
     */
    boolean returnToLandingBeforeClose();

    /**
     * Checks whether the content tab should be shown.
     *
     * @return True if you want to display the content tab.
     */
    boolean stackPileViewControllerShouldShowContentTab();

    /**
     * A new menu is displayed.
     */
    void menuShown();

    /**
     * The menu is hidden.
     */
    void menuHidden();

    /**
     * Checks whether the tab is refreshed when the content is loaded twice.
     *
     * @return Check will be performed.
     */
    boolean refreshTabOnDoubleLoading();

    /**
     * Before loading new content
     *
     * @param webView web view container
     */
    void contentWillChange(WCWebView webView);

    /**
     * After load content
     *
     * @param url The URL that was loaded.
     */
    void contentDidChange(String url);

    /**
     * The top menu is displayed.
     */
    void topMenuWillBeShown();

    /**
     * The top menu is hidden.
     */
    void topMenuWillBeHidden();

}
