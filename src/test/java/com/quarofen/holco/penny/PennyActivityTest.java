/*
 * Runs PennyActivity end to end, driving the web views' clients by hand through PennyHost:
 * launching, finishing page loads, reporting load errors and following links. It checks that the
 * start shows the landing tab. It checks that only a failing navigationbar page is replaced by the
 * bundled error page, whose link sets everything up again. It checks that a configured setup page
 * stays up until its display time runs out. Waits use Thread.sleep followed by PennyHost.idle,
 * because the app finishes work off the main thread and posts the results back to the main looper.
 */
package com.quarofen.holco.penny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarofen.holco.pennycore.R;
import com.quarofen.stackpile.StackPileManager;
import com.quarofen.stackpile.config.StackPileConfiguration;
import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.bridge.WCModuleStorage;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class PennyActivityTest {

	@Test
	public void startShowsTheLandingTabOnceThePagesFinish() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);

		// The StackPile module comes from the default module storage; the assertion expects it to
		// have a current tab once the start's pages have finished.
		StackPileViewController stackPile = (StackPileViewController) WCModuleStorage.getDefaultStorage().getModule("StackPile");
		assertNotNull(stackPile.getCurrentTabController());
		WebView landing = stackPile.getCurrentTabController().getActiveWebView();
		// The landing page is the server's app URL followed by home, and it must be on screen.
		assertEquals(PennyHost.server().appUrl() + "home", landing.getUrl());
		assertTrue(landing.isShown());

		// The splash goes on a worker thread; no footer shows on the landing URL.
		Thread.sleep(300);
		PennyHost.idle();
		// Once the splash is gone, defaultContainer is empty, and any toolbar web view is either
		// zero high or not shown.
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.defaultContainer)).getChildCount());
		assertTrue(PennyHost.webViews(activity.getWindow().getDecorView()).stream()
				.filter(webView -> webView.getUrl().endsWith("embeds-site/toolbar"))
				.allMatch(footer -> footer.getHeight() == 0 || !footer.isShown()));
	}

	@Test
	public void onlyAHeaderErrorShowsTheErrorViewAndItsTapSetsUpAgain() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		View screen = activity.getWindow().getDecorView();
		String app = PennyHost.server().appUrl();

		// A footer that fails to load leaves the setup going.
		WebView footer = PennyHost.webView(screen, app + "embeds-site/toolbar");
		// The footer's failure is reported before its page finishes, yet the start still reaches
		// the home page.
		shadowOf(footer).getWebViewClient().onReceivedError(footer, WebViewClient.ERROR_CONNECT, "offline", footer.getUrl());
		PennyHost.finishPages(activity);
		assertEquals(app + "home", PennyHost.currentPage().getUrl());

		WebView header = PennyHost.webView(screen, app + "embeds-site/navigationbar");
		// A header failure swaps the navigationbar web view for the bundled error page, so no web
		// view shows the header URL any more.
		shadowOf(header).getWebViewClient().onReceivedError(header, WebViewClient.ERROR_CONNECT, "offline", header.getUrl());
		WebView error = PennyHost.webView(screen, "file:///android_asset/HTML/error.html");
		assertNotNull(error);
		assertNull(PennyHost.webView(screen, app + "embeds-site/navigationbar"));

		// The error page's link, as a tap on it navigates.
		Matcher link = Pattern.compile("href=\"(knb://[^\"]*)\"").matcher(IOUtils.toString(activity.getAssets().open("HTML/error.html"), StandardCharsets.UTF_8));
		assertTrue(link.find());
		// Following the error page's knb link, then running the looper, removes the error page and
		// brings back a navigationbar web view.
		shadowOf(error).getWebViewClient().shouldOverrideUrlLoading(error, link.group(1));
		PennyHost.idle();
		assertNull(PennyHost.webView(screen, "file:///android_asset/HTML/error.html"));
		assertNotNull(PennyHost.webView(screen, app + "embeds-site/navigationbar"));
	}

	@Test
	public void aConfiguredSetupScreenShowsItsPageUntilItsTimeIsUp() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		View screen = activity.getWindow().getDecorView();
		String app = PennyHost.server().appUrl();
		// The setup resource and its 100 ms display time are set on the live configuration after
		// the first start, so only the retry below uses them.
		StackPileConfiguration configuration = StackPileManager.getConfigDelegate().configuration();
		configuration.setSetupResource(app + "setup");
		configuration.setSetupDisplayTime(100);

		// A header error's retry sets up again behind the setup screen.
		WebView header = PennyHost.webView(screen, app + "embeds-site/navigationbar");
		shadowOf(header).getWebViewClient().onReceivedError(header, WebViewClient.ERROR_CONNECT, "offline", header.getUrl());
		((StackPileViewController) WCModuleStorage.getDefaultStorage().getModule("StackPile")).retryAfterMajorError();
		// The retry shows the setup page while the chrome loads again behind it.
		WebView setup = PennyHost.webView(screen, app + "setup");
		assertNotNull(setup);
		// The setup page navigates to home, and both chrome pages report finished while the setup
		// page is still up.
		shadowOf(setup).getWebViewClient().shouldOverrideUrlLoading(setup, app + "home");
		for (String chrome : new String[] {"embeds-site/toolbar", "embeds-site/navigationbar"}) {
			header = PennyHost.webView(screen, app + chrome);
			shadowOf(header).getWebViewClient().onPageFinished(header, header.getUrl());
		}

		// The setup screen goes on the UI thread once its time is up, and a later finish of the
		// header finds it gone.
		Thread.sleep(300);
		// 300 ms is past the 100 ms display time, but the setup page stays attached until the main
		// looper runs the removal that was posted to it.
		assertNotNull(PennyHost.webView(screen, app + "setup"));
		PennyHost.idle();
		assertNull(PennyHost.webView(screen, app + "setup"));
		shadowOf(header).getWebViewClient().onPageFinished(header, header.getUrl());
		Thread.sleep(300);
		PennyHost.idle();
	}
}
