/*
 * Checks metric collection. An action sent from a page through the bridge and an uncaught
 * exception on a worker thread are both stored locally. Running MetricsRegistrationService with
 * its scheduled alarm's intent must then send both to the server and empty the store. stored reads
 * the current counts through MetricsStorage's callbacks.
 */
package com.quarofen.services.metrics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PennyTestRunner.class)
public class MetricsRegistrationServiceTest {

	@Test
	public void pageActionsAndUncaughtExceptionsReachTheServerInTheNextBatchRun() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		WebView page = PennyHost.webViews(activity.getWindow().getDecorView()).get(0);
		String message = "{\"module\":\"com.quarofen.webcore.modules.MetricsModule\",\"method\":\"registerAction\",\"args\":[\"tab-opened\",\"home\"]}";
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "knb://" + URLEncoder.encode(message, "UTF-8"));
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crashed in a worker");
		});
		crashing.start();
		crashing.join();
		assertTrue(PennyHost.until(() -> stored(true) == 1 && stored(false) > 0));

		// Builds the service with the intent of its pending alarm and starts it once, as the alarm
		// would, so the batch runs.
		Robolectric.buildService(MetricsRegistrationService.class, PennyHost.alarmIntent(MetricsRegistrationService.class)).create().startCommand(0, 1);
		assertTrue(PennyHost.until(() -> stored(true) == 0 && stored(false) == 0));
		assertTrue(PennyHost.server().actions().stream().anyMatch(a -> a.get("identifier").getAsString().equals("tab-opened") && a.get("payload").getAsString().equals("home")));
		assertTrue(PennyHost.server().exceptions().stream().anyMatch(e -> e.get("stacktrace").getAsString().contains("crashed in a worker")));
	}

	private static int stored(boolean actions) throws Exception {
		// take blocks until a callback has added its list, whatever thread the callback runs on;
		// the callback's error argument is not looked at.
		LinkedBlockingQueue<List<?>> found = new LinkedBlockingQueue<>();
		if (actions) {
			MetricsStorage.getMetricActions((list, e) -> found.add(list));
		} else {
			MetricsStorage.getMetricExceptions((list, e) -> found.add(list));
		}
		return found.take().size();
	}
}
