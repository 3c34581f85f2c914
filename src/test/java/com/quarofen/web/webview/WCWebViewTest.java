/*
 * Drives the app's web view and its controller under the Penny test runner. The first test walks
 * the web view client through mail links, external links (in a dialog or in the in-app browser),
 * HTTP auth, JS alerts, file choosing and drag-to-refresh. The other tests check three things:
 * apostrophes in scripts sent to the page are escaped once, an event handler's second wait needs a
 * second result, and resizing copes with a failed bounds lookup and a destroyed controller. The
 * pull and answer helpers feed touches or dialog clicks and then idle the host, so the assertions
 * see the effects. In the first test, order matters: the internal URI is added before the first
 * external link, and the in-app browser flag is set before the second.
 */
package com.quarofen.web.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quarofen.core.CompletionHandler;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyBuilderSettings;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.R;
import com.quarofen.web.bridge.WCModuleStorage;
import com.quarofen.web.browser.InAppWebBrowserActivity;
import com.quarofen.web.webview.client.WCWebViewChromeClient;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(PennyTestRunner.class)
public class WCWebViewTest {

	/**
	 * Feeds the page a downward drag of 200 pixels, from y 100 to y 300 at x 100, and then idles
	 * the host twice.
	 */
	private static void pull(WebView page) {
		long now = SystemClock.uptimeMillis();
		// Each row is an action with its y coordinate; all three events share one down time and
		// event time.
		for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
			page.onTouchEvent(MotionEvent.obtain(now, now, touch[0], 100, touch[1], 0));
		}
		PennyHost.idle();
		PennyHost.idle();
	}

	/**
	 * Clicks the given button of the most recently shown alert dialog and idles. It returns that
	 * dialog so the caller can check its title or message through the shadow.
	 */
	private static AlertDialog answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		PennyHost.idle();
		return dialog;
	}

	@Test
	public void linksAuthAlertsFileInputAndDragToRefreshInThePages() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		// The stack pile controller is looked up in the default module storage under the name
		// "StackPile"; the active web view of its current tab is the page under test.
		StackPileViewController stackPile = (StackPileViewController) WCModuleStorage.getDefaultStorage().getModule("StackPile");
		WCWebView home = stackPile.getCurrentTabController().getActiveWebView();
		WebViewClient client = shadowOf(home).getWebViewClient();
		String app = PennyHost.server().appUrl();

		// A mailto link handed to the client starts an activity, and the link's subject query
		// reaches that intent as EXTRA_SUBJECT.
		client.shouldOverrideUrlLoading(home, "mailto:info@example.org?subject=Hoi");
		assertEquals("Hoi", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

		// With the app URL registered as internal, an https link elsewhere is external. The client
		// takes it over (returns true) and shows a dialog titled "Externe URL"; its positive
		// button starts an activity with that URI as data.
		stackPile.getCurrentTabController().addInternalUri(app);
		assertTrue(client.shouldOverrideUrlLoading(home, "https://example.org/a"));
		assertEquals("Externe URL", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getTitle());
		assertEquals(Uri.parse("https://example.org/a"), shadowOf(activity).getNextStartedActivity().getData());

		// Once external links go to the in-app browser, the started intent is used to build that
		// browser. After its page finishes loading, the browser's title view shows the page title.
		home.setOpenExternalUrisInAppBrowser(true);
		client.shouldOverrideUrlLoading(home, "https://example.org/b");
		InAppWebBrowserActivity browser = Robolectric.buildActivity(InAppWebBrowserActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		WebView page = PennyHost.webView(browser.findViewById(R.id.rootLayout), "https://example.org/b");
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		assertEquals(page.getTitle(), ((TextView) browser.findViewById(R.id.in_app_browser_title)).getText().toString());

		// The handler records whatever the client proceeds with. For host localhost:<server port>
		// and realm "Penny", the client must answer with the username and password from the
		// builder settings.
		final String[] credentials = new String[2];
		client.onReceivedHttpAuthRequest(home, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				credentials[0] = username;
				credentials[1] = password;
			}
		}, "localhost:" + PennyHost.server().port(), "Penny");
		assertEquals(PennyBuilderSettings.PENNY_USERNAME, credentials[0]);
		assertEquals(PennyBuilderSettings.PENNY_PASSWORD, credentials[1]);

		// The alert's dialog shows the message, and its positive button confirms the JsResult, so
		// getResult is true.
		JsResult alert = new JsResult(result -> { });
		home.getWebChromeClient().onJsAlert(home, home.getUrl(), "Hallo", alert);
		assertEquals("Hallo", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
		assertTrue(alert.getResult());

		final Uri[] chosen = new Uri[1];
		((WCWebViewChromeClient) home.getWebChromeClient()).openFileChooser(uri -> chosen[0] = uri, "image/*", "");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals(Uri.parse("content://media/1"), chosen[0]);

		// Pulling the home page reloads it as data with a base URL containing the home heading.
		// Then a link to a missing app page is followed, and pulling the new active page shows the
		// refresh-failed toast.
		pull(home);
		assertTrue(shadowOf(home).getLastLoadDataWithBaseURL().data.contains("<h1>Home</h1>"));
		client.shouldOverrideUrlLoading(home, app + "missing");
		PennyHost.finishPages(activity);
		PennyHost.animate();
		pull(stackPile.getCurrentTabController().getActiveWebView());
		assertEquals(activity.getString(R.string.refresh_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textWithApostrophesReachesThePageAsOneString() throws Exception {
		PennyHost.finishPages(PennyHost.launch().get());
		WCWebView home = PennyHost.currentPage();
		home.setStringVariable("greeting", "it's");
		String escaped = StringEscapeUtils.escapeEcmaScript("Bob's");
		home.call("show", "it's", "'" + escaped + "'", escaped);
		List<String> scripts = PennyHost.scripts(home);
		assertTrue(scripts.contains("greeting='it\\'s'"));
		assertTrue(scripts.contains("eval(show('it\\'s','Bob\\'s','Bob\\'s'))"));
	}

	@Test
	public void aSecondWaitWaitsForASecondResult() throws Exception {
		// The first result arrives before the first wait, so that wait returns at once. The second
		// wait, on another thread, is still blocked after 300 ms and ends within 5 s of a second
		// result, so one result serves only one wait.
		WCEventHandler handler = WCEventHandler.getEventHandler("WCWebViewTest.twice");
		handler.resultReceived();
		handler.waitForResult();
		Thread second = new Thread(handler::waitForResult);
		second.start();
		second.join(300);
		assertTrue(second.isAlive());
		handler.resultReceived();
		second.join(5000);
		assertFalse(second.isAlive());
	}

	/** A controller whose web view answers the content bounds lookup at once: with these bounds, or failed without. */
	private static WCWebViewController measuring(final Rect bounds) {
		WCWebViewController controller = new WCWebViewController();
		// The private _webView field is replaced by reflection. The replacement calls the handler
		// at once on the calling thread, passing an IllegalStateException as the error when no
		// bounds are given.
		ReflectionHelpers.setField(controller, "_webView", new WCWebView() {
			@Override
			public void getContentBounds(CompletionHandler<Rect> completionHandler) {
				// For example, measuring(null) completes with (null, IllegalStateException), and
				// measuring(new Rect(0, 0, 100, 50)) completes with those bounds and no error.
				completionHandler.onCompletion(bounds, bounds == null ? new IllegalStateException("no page") : null);
			}
		});
		return controller;
	}

	@Test
	public void resizingBearsAFailedLookupAndADestroyedController() throws Exception {
		PennyHost.launch();
		final boolean[] resized = new boolean[1];
		WCWebViewController failed = measuring(null);
		// A failed lookup must not run the resize callback; this controller is then destroyed.
		failed.resizeToWebViewContentBounds(() -> resized[0] = true);
		PennyHost.idle();
		failed.destroy();

		// Here the bounds are found, but the controller is destroyed 200 ms after the resize
		// request and before the host idles. The callback must not run, so the shared flag stays
		// false for both controllers.
		WCWebViewController destroyed = measuring(new Rect(0, 0, 100, 50));
		destroyed.resizeToWebViewContentBounds(() -> resized[0] = true);
		Thread.sleep(200);
		destroyed.destroy();
		PennyHost.idle();
		assertFalse(resized[0]);
	}
}
