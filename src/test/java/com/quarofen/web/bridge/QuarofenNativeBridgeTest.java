/*
 * Checks the bridge from pages to native modules. A message names a module and a method, and that
 * method is called with the message's arguments and the page's web view. The answer comes back as
 * a script evaluated in the page, which PennyHost.scripts records. Echo is a test module
 * registered on home, and pickDate confirms the latest dialog. Messages from another site's page
 * or from the in-app browser must get no answer.
 */
package com.quarofen.web.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.web.R;
import com.quarofen.web.browser.InAppWebBrowserActivity;
import com.quarofen.web.webview.WCWebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(PennyTestRunner.class)
public class QuarofenNativeBridgeTest {
	/**
	 * Modules are addressed here by their full class name, StackPile by a short name.
	 */
	private static final String DIALOG = "com.quarofen.webcore.modules.DialogModule";
	private WCWebView home;

	/** A page module that takes the web view as a plain Object. */
	public static class Echo implements WebCoreModule {
		public boolean allowMultipleInstances() {
			return false;
		}

		/**
		 * The web view comes last, typed as Object, and is answered with its class's simple name,
		 * expected to be WCWebView.
		 */
		public void echo(String callback, Object webView) {
			((WCWebView) webView).call(callback, webView.getClass().getSimpleName());
		}

		/**
		 * Called with 300.5 and 2, the answer 300x2.0 shows the first argument narrowed to an int
		 * and the second turned into a float.
		 */
		public void size(String callback, int width, float scale, Object webView) {
			((WCWebView) webView).call(callback, width + "x" + scale);
		}
	}

	@Before
	public void start() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		home = PennyHost.currentPage();
	}

	/**
	 * Idles so the dialog appears, confirms with the positive button, then idles again so the
	 * callback reaches the page.
	 */
	private void pickDate() {
		PennyHost.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PennyHost.idle();
	}

	private boolean called(String start) {
		return called(home, start);
	}

	/**
	 * True if any script evaluated in the page starts with the prefix.
	 */
	private static boolean called(WebView page, String start) {
		List<String> scripts = PennyHost.scripts(page);
		for (String script : scripts) {
			if (script.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pageMessagesReachTheirModulesAndAnswerTheCallbacks() throws Exception {
		PennyHost.bridge(home, "StackPile", "canGoBack", "onCanGoBack");
		PennyHost.bridge(home, DIALOG, "selectDateWithoutTime", "onDate", "2015-03-04T10:00:00+0000");
		pickDate();
		assertTrue(called("eval(onCanGoBack(false))"));
		assertTrue(called("eval(onDate('2015-03-04T"));
	}

	@Test
	public void overloadsAndObjectWebViewParametersAreCalled() throws Exception {
		home.setModule("Echo", new Echo());
		PennyHost.bridge(home, "Echo", "echo", "onEcho");
		PennyHost.bridge(home, "Echo", "size", "onSize", 300.5, 2);
		// With no date argument, the callback is still answered with a quoted value.
		PennyHost.bridge(home, DIALOG, "selectDateWithoutTime", "onToday");
		pickDate();
		assertTrue(called("eval(onEcho('WCWebView'))"));
		assertTrue(called("eval(onSize('300x2.0'))"));
		assertTrue(called("eval(onToday('"));
	}

	@Test
	public void otherSitesAndTheInAppBrowserDoNotReachTheModules() throws Exception {
		WebViewClient client = shadowOf(home).getWebViewClient();
		String own = home.getUrl();
		// After the client is told another site's page started, a message gets no answer; once the
		// page's own URL starts again, it does.
		client.onPageStarted(home, "https://example.org/a", null);
		PennyHost.page(home, "StackPile", "canGoBack", "onOtherSite");
		client.onPageStarted(home, own, null);
		PennyHost.page(home, "StackPile", "canGoBack", "onOwnPage");
		assertFalse(called("eval(onOtherSite("));
		assertTrue(called("eval(onOwnPage("));

		// The in-app browser takes its page from the URL extra; its web view is found under
		// rootLayout by that URL.
		InAppWebBrowserActivity browser = Robolectric.buildActivity(InAppWebBrowserActivity.class, new Intent().putExtra("URL", "https://example.org/b")).setup().get();
		WebView page = PennyHost.webView(browser.findViewById(R.id.rootLayout), "https://example.org/b");
		PennyHost.page(page, "StackPile", "canGoBack", "onBrowser");
		assertFalse(called(page, "eval(onBrowser("));
	}
}
