package com.quarofen.holco.penny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.quarofen.holco.pennycore.R;

import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.bridge.WCModuleStorage;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class PennyActivityTest {

	@Test
	public void startShowsTheLandingTabOnceThePagesFinish() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);

		StackPileViewController stackPile = (StackPileViewController) WCModuleStorage.getDefaultStorage().getModule("StackPile");
		assertNotNull(stackPile.getCurrentTabController());
		WebView landing = stackPile.getCurrentTabController().getActiveWebView();
		assertEquals(PennyHost.server().appUrl() + "home", landing.getUrl());
		assertTrue(landing.isShown());

		// The splash goes on a worker thread; no footer shows on the landing URL.
		Thread.sleep(300);
		PennyHost.idle();
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.defaultContainer)).getChildCount());
		assertTrue(PennyHost.webViews(activity.getWindow().getDecorView()).stream()
				.filter(webView -> webView.getUrl().endsWith("embeds-site/toolbar"))
				.allMatch(footer -> footer.getHeight() == 0 || !footer.isShown()));
	}
}
