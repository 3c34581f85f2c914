/*
 * Routes navigation, page lifecycle, HTTP auth and error callbacks from the Android WebView to the
 * WCWebView it was built for. shouldOverrideUrlLoading picks one path per URL. Bridge URLs go to
 * the native bridge and mailto links become a send intent. Other URLs pass through checkUri, which
 * may open a browser, ask the user or load a tablet asset, and otherwise the WCWebView decides.
 * The lifecycle callbacks keep the view's loading flag in step before forwarding, and
 * onPageFinished also injects two global JavaScript objects into each finished page.
 */
package com.quarofen.web.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarofen.core.request.WCBasicAuthentication;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.AssetUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DeviceUtils;
import com.quarofen.web.bridge.QuarofenNativeBridge;
import com.quarofen.web.browser.InAppWebBrowserActivity;

import org.apache.commons.lang3.StringUtils;

public class WCWebViewEventHandler extends WebViewClient {
	
	/**
	 * The lifecycle callbacks update and forward to this view rather than to the view WebView
	 * passes in.
	 */
	private WCWebView	_webView;
	
	public WCWebViewEventHandler(WCWebView p_webView) {
		_webView = p_webView;
	}
	
	/*
     * Always make sure to return a boolean of whether it handled
     * the link, or WebView always handles the click and opens the URL.
     */
	@Override public boolean shouldOverrideUrlLoading(final WebView p_view, final String p_url) {
        // True tells WebView the URL was dealt with here and must not be loaded; only the
        // fall-through branch can turn it false.
        boolean result = true;
        final WCWebView realWebView = (WCWebView)p_view;
        if (p_url.equals("about:blank")) {
        	// about:blank is neither routed nor loaded: the chrome client is told progress reached
        	// 100 and true is returned.
        	realWebView.getWebChromeClient().onProgressChanged(realWebView, 100);
        } else {
	        final Uri uri = Uri.parse(p_url);
	        
	        // Bridge URLs are always consumed, since result stays true even when the guard below
	        // drops the request.
	        if (QuarofenNativeBridge.canHandleRequest(uri))
	        {
	        	// Only the app's own pages reach the native modules; the in-app browser shows
	        	// external pages only.
	        	if (realWebView.isOwnPageShown() && !(realWebView.getThrowDelegate() instanceof InAppWebBrowserActivity)) {
	        		QuarofenNativeBridge.getInstance().handleRequest(uri, realWebView);
	        	}
	        } else if(StringUtils.equals(uri.getScheme(), "mailto") && !realWebView.isDisableMailto()){
	        	handleMailto(uri, realWebView);
	        
	        } else {
	        	// checkUri returns true once it has opened a browser, shown the dialog or loaded a
	        	// tablet asset; only otherwise does the WCWebView decide.
	        	result = checkUri(realWebView, p_url, uri);
	        	if(!result){
	        		result = realWebView.shouldOverrideUrlLoading(realWebView, p_url);
	        	}
	            
	        }
        }
        
        return result;
    }
	
	@Override
	public void onPageStarted(final WebView p_view, final String p_url, final Bitmap p_favicon) {
		// The flag is set before forwarding, so the view's own handler already sees a load in
		// progress.
		_webView.setLoading(true);
		_webView.onPageStarted(p_view, p_url, p_favicon);
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
	}
	
	@Override
	public void onReceivedHttpAuthRequest(
			final WebView view,
			final HttpAuthHandler handler,
			final String host,
			final String realm) {
		// Credentials are stored per bare host, so the port is cut off: "example.org:8443" splits
		// at the first colon into "example.org". The stripped host is also what gets forwarded.
		String modifiedHost = host;
		if (StringUtils.isNotBlank(host)) {
			if (host.contains(":")) {
				modifiedHost = host.split(":")[0];
			}
			// With stored credentials the challenge is answered here and the WCWebView never sees
			// it; a blank host skips the lookup and is forwarded as is.
			if (WCBasicAuthentication.getInstance().hasAuthenticationForHost(modifiedHost)) {
				handler.proceed(
						WCBasicAuthentication.getInstance().getUsernameForHost(modifiedHost),
						WCBasicAuthentication.getInstance().getPasswordForHost(modifiedHost));
				return;
			}
		}
		_webView.onReceivedHttpAuthRequest(view, handler, modifiedHost, realm);
	}
	
	@Override
	public void onReceivedError(final WebView p_view, final int p_errorCode, final String p_description, final String p_failingUrl) {
		// The failing URL is recorded on the view that reported the error, which need not be
		// _webView.
		if(p_view instanceof WCWebView){
			((WCWebView)p_view).setLastFailureRequest(p_failingUrl);	
		}
		_webView.setLoading(false);
		_webView.onReceivedError(p_view, p_errorCode, p_description, p_failingUrl);
	}
	
	@Override
	public void onPageFinished(final WebView p_view, final String p_url) {
		final WCWebView realWebView = (WCWebView)p_view;
		
		_webView.loadVariables();
		_webView.setLoading(false);
		// Page scripts get the app name and version through window.KmpApplication; each finished
		// page has a fresh window, so both objects are injected again every time.
		_webView.evaluateString("window.KmpApplication = {name: '" + AppUtils.getApplicationName() + "', version: '" + AppUtils.getApplicationVersionName() + "'}");
		_webView.evaluateString("window.KmpNativeDevice = {isKmpSupported: function(){ return true; }}");
		
		if(realWebView != null){
			realWebView.onPageFinished(realWebView, p_url);
		}
	}
	
	/**
	 * Returns true only when it has taken over the navigation. The checks run in order: the
	 * non-resource setting applies to every non-file scheme, the external setting needs a
	 * non-empty internal list, and the tablet lookup runs only if neither consumed the URL.
	 */
	private boolean checkUri(final WCWebView p_webView, final String p_url, final Uri p_uri){
		
		boolean result = false;
		// URLs without a scheme are never consumed here.
		if (p_webView != null && p_uri.getScheme() != null) {
			if (p_webView.isOpenNonResourcesInBrowser() && !p_uri.getScheme().contains("file")){
				
				handleBrowserUri(p_uri, p_webView, true);
				result = true;
			
			} else if (p_webView.isOpenExternalUrisInBrowser() && 
					!p_uri.getScheme().contains("file") && 
					p_webView.getInternalUris().size() > 0) {
				
				boolean openInBrowser = true;
				
				for (final String uri :	p_webView.getInternalUris()) {
					if (p_url.contains(uri) && p_url.indexOf(uri) < 10) {
						openInBrowser = false;
						break;
					}
				}
				
				// The webkit asset root is consumed without loading, whatever the internal list
				// says.
				if (p_url.equals("file:///android_asset/webkit/")) {
					result = true;
				} else if (openInBrowser) {
					handleBrowserUri(p_uri, p_webView, false);
					result = true;
				}
				
			}
			
			if (!result) {
				
				if (!p_url.equals("file:///android_asset/webkit/") &&
						DeviceUtils.isTabletDevice() &&
						 !StringUtils.contains(p_url, "~tablet.html") &&
						 !StringUtils.contains(p_url, "~ipad.html")) {
					
					int extensionStart = p_url.indexOf(".");
					// Without an extension there is no tablet variant to look for
					if (extensionStart >= 0) {
						String extension = p_url.substring(extensionStart);
						final String tabletUrl = StringUtils.replace(p_url, extension, "~tablet" + extension);
						final String ipadUrl = StringUtils.replace(p_url, extension, "~ipad" + extension);
						// The tablet variant wins over the ipad one; if neither asset exists,
						// result stays false.
						if(AssetUtils.getInstance().exists(tabletUrl)){
							p_webView.loadUrl(tabletUrl);
							result = true;
							
						}else if(AssetUtils.getInstance().exists(ipadUrl)){
							p_webView.loadUrl(ipadUrl);
							result = true;
							
						} 
					}
				}
			}
		}
		
		return result;
	}
	
	public void handleMailto(final Uri p_uri, WCWebView p_webView){
		MailTo mailTo = MailTo.parse(p_uri.toString());
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("text/plain");
        // EXTRA_EMAIL takes a string array, so the single To value is wrapped in a one-element
        // array.
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        mail.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        mail.putExtra(Intent.EXTRA_CC, mailTo.getCc());
        mail.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        ContextUtils.getInstance().getMainActivityContext().startActivity(mail);
	}
	
	
	/**
	 * The in-app browser is used when external URIs are set to open there, or for non-resource
	 * URLs when that setting is on. Otherwise the user confirms in a dialog before an ACTION_VIEW
	 * intent opens the URI.
	 */
	public void handleBrowserUri(final Uri p_uri, WCWebView p_webView, final boolean p_isNonResource){
		if (p_webView.isOpenExternalUrisInAppBrowser() || 
				(p_webView.isOpenNonResourcesInAppBrowser() && p_isNonResource)) {
			
			final Intent inAppBrowserIntent = new Intent(ContextUtils.getInstance().getApplicationContext(), InAppWebBrowserActivity.class);
			inAppBrowserIntent.putExtra("URL", p_uri.toString());
			// The in-app browser is started by the main activity under request code 128.
			ContextUtils.getInstance().getMainActivity().startActivityForResult(inAppBrowserIntent, 128);
			
		} else {
			
			AlertDialog.Builder alertbox = new AlertDialog.Builder(
					ContextUtils.getInstance().getCurrentActivityContext());

			alertbox.setTitle("Externe URL");
			alertbox.setMessage("Deze URL verwijst naar een externe pagina. Wil je deze openen in de browser?");

			alertbox.setPositiveButton("Doorgaan",
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface arg0, int arg1) {
							
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(p_uri);
							ContextUtils.getInstance().getMainActivityContext()
									.startActivity(i);
						}
					});

			alertbox.setNegativeButton("Annuleren",
					new DialogInterface.OnClickListener() {
						
						// Cancel only closes the dialog, and the URL is not opened.
						public void onClick(DialogInterface arg0, int arg1) {
						
						}
					});

			alertbox.show();
		}
	}
}
