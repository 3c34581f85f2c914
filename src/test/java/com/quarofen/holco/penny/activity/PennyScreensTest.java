/*
 * Runs the teaser screen and the game screen in turn, each opened with a URL and title. The test
 * moves each screen's web view on to a second URL, takes the screen through stop and restart, and
 * checks it keeps the same web view on that URL. Back and then finish must both pass without an
 * exception.
 */
package com.quarofen.holco.penny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.quarofen.holco.penny.PageWebView;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(PennyTestRunner.class)
public class PennyScreensTest {

	@Test
	public void theTeaserAndTheGameKeepTheirPageOnReturnAndCloseTwiceWithoutFault() throws Exception {
		PennyHost.launch();
		for (Class<? extends Activity> screen : Arrays.asList(PennyTeaserActivity.class, PennyGameActivity.class)) {
			Intent intent = new Intent().putExtra("url", "http://localhost/one").putExtra("title", "One");
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			WebView web = PennyHost.webViews(controller.get().getWindow().getDecorView()).get(0);
			((PageWebView) Shadow.extract(web)).pushEntryToHistory("http://localhost/two");
			// The screen is stopped and restarted without being destroyed, so the web view and its
			// history must come through as they are.
			controller.pause().stop().restart().resume();
			assertSame(web, PennyHost.webViews(controller.get().getWindow().getDecorView()).get(0));
			assertEquals("http://localhost/two", web.getUrl());
			controller.get().onBackPressed();
			controller.get().finish();
		}
	}
}
