package com.quarofen.holco.penny.stackpile;

import com.quarofen.stackpile.config.StackPileEventDelegate;
import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.webview.WCWebView;

import org.apache.commons.lang3.StringUtils;

/**
 * Event delegate that keeps every switch off except showing the content tab and leaves all
 * callbacks empty.
 */
public class PennyEventDelegate implements StackPileEventDelegate {

    //
    // Implementing StackPileEventDelegate
    //

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileEventDelegate#stackPileViewControllerHasBeenInitialized(com.quarofen.stackpile.controller.StackPileViewController)
     */
    public void stackPileViewControllerHasBeenInitialized(final StackPileViewController viewController) {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileEventDelegate#refreshTabOnDoubleLoading
     * ()
     */
    public boolean refreshTabOnDoubleLoading() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileEventDelegate#requireFooterForURL(java.lang.String)
     */
    @Override
    public boolean requireFooterForURL(String url) {
    	// A footer is required unless the URL ends in one of these suffixes. The match is
    	// case-sensitive, so "/Home" still gets a footer. Any URL ending in "/" or "home" has
    	// none, including "/shop/" or "/myhome". A null URL matches no suffix and therefore
    	// requires a footer.
    	return !StringUtils.endsWithAny(url, "/", "/home", "home", "/home.html", "home.html");
    }
        
	/* (non-Javadoc)
	 * @see com.quarofen.stackpile.config.StackPileEventDelegate#backButtonsClosesMenu()
	 */
	@Override
	public boolean backButtonsClosesMenu() {
		return false;
	}
	
    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileEventDelegate#returnToLandingBeforeClose
     * ()
     */
    public boolean returnToLandingBeforeClose() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileEventDelegate#menuShown()
     */
    public void menuShown() {
        // Implement here what should happen when the menu is shown
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileEventDelegate#menuHidden()
     */
    public void menuHidden() {
        // Implement here what should happen when the menu is hidden
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileEventDelegate#topMenuWillBeShown()
     */
    public void topMenuWillBeShown() {
        // Implement here what should happen if the top bar will be shown
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileEventDelegate#topMenuWillBeHidden()
     */
    public void topMenuWillBeHidden(){
        // Implement here what should happen if the top bar will be hidden
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileEventDelegate#stackPileViewControllerShouldShowContentTab()
     */
    public boolean stackPileViewControllerShouldShowContentTab() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileEventDelegate#contentWillChange
     * (com.quarofen.web.webview.WCWebView)
     */
    public void contentWillChange(final WCWebView webView) {
        // Implement here what should happen when the content will change
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileEventDelegate#contentDidChange
     * (java.lang.String)
     */
    public void contentDidChange(final String url) {
        // Implement here what should happen when the content did change
    }

}
