/*
 * Robolectric tests of the StackPile module's view controller, each starting from a launched app
 * whose pages have finished loading. Navigation is driven the way pages drive it: links through
 * the WebViewClient's shouldOverrideUrlLoading, module calls through PennyHost.bridge, and back
 * presses on the activity. PennyHost.animate runs so transitions end before the view tree is
 * checked. The tests cover the back stack, panels, slides, popup dragging, the top menu and its
 * overlay, the footer, resets, load errors, content swaps, host rules and the pager adapter.
 */
package com.quarofen.stackpile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewFrame;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.stackpile.StackPileManager;
import com.quarofen.stackpile.config.StackPileConfiguration;
import com.quarofen.stackpile.controller.component.SlideInViewController;
import com.quarofen.stackpile.controller.page.element.SPPagerAdapter;
import com.quarofen.web.bridge.WCModuleStorage;
import com.quarofen.web.webview.WCWebView;
import com.quarofen.web.webview.WCWebViewController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class StackPileViewControllerTest {
	private PennyActivity activity;
	private StackPileViewController stackPile;
	private WCWebView home;
	private String app;

	/**
	 * Pages are finished first so the current tab's active web view is the loaded home page; app
	 * is the server's base URL that test URLs are built from.
	 */
	@Before
	public void start() throws Exception {
		activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		stackPile = (StackPileViewController) WCModuleStorage.getDefaultStorage().getModule("StackPile");
		home = stackPile.getCurrentTabController().getActiveWebView();
		app = PennyHost.server().appUrl();
	}

	@Test
	public void linksAndPanelsCloseWithTheBackButtonUntilTheAppLeaves() throws Exception {
		// A link from home is pushed as a new page in the current tab.
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, app + "page2");
		PennyHost.finishPages(activity);
		assertEquals(app + "page2", stackPile.getCurrentTabController().getActiveWebView().getUrl());
		activity.onBackPressed();
		// Lets the back transition finish before checking which page is active.
		PennyHost.animate();
		assertEquals(home, stackPile.getCurrentTabController().getActiveWebView());
		assertTrue(PennyHost.scripts(home).contains("eval(onPageAppear(true))"));

		PennyHost.bridge(home, "StackPile", "openPanel", app + "panel", 300);
		PennyHost.finishPages(activity);
		WebView panel = PennyHost.webView(stackPile.getView(), app + "panel");
		assertTrue(panel.isShown());
		activity.onBackPressed();
		PennyHost.animate();
		// The web view still sits in its frame; the frame itself has been taken off the pile.
		assertNull(panel.getParent().getParent());

		// With the header's page finished and nothing left to close, the controller stops taking
		// the back button and leaves it to the activity.
		WebView header = PennyHost.webView(stackPile.getView(), app + "embeds-site/navigationbar");
		shadowOf(header).getWebViewClient().onPageFinished(header, header.getUrl());
		assertFalse(stackPile.respondsToBackButton());
	}

	@Test
	public void panelsAndSlidesOpenedFromBelowTheTopCloseTheOnesAboveAndShow() throws Exception {
		PennyHost.bridge(home, "StackPile", "openPanel", app + "a", 300);
		PennyHost.animate();
		WebView a = PennyHost.webView(stackPile.getView(), app + "a");
		// Panel a opens b and then c; because c is opened from a, which lies below the top, b is
		// closed and c takes its place.
		PennyHost.bridge(a, "StackPile", "openPanel", app + "b", 250);
		PennyHost.animate();
		PennyHost.bridge(a, "StackPile", "openPanel", app + "c", 200);
		PennyHost.animate();
		assertNull(PennyHost.webView(stackPile.getView(), app + "b"));
		assertTrue(PennyHost.webView(stackPile.getView(), app + "c").isShown());

		// A root panel from the page replaces them, placed by its own width.
		PennyHost.bridge(home, "StackPile", "openPanel", app + "d", 150);
		PennyHost.animate();
		PennyHost.animate();
		View d = (View) PennyHost.webView(stackPile.getView(), app + "d").getParent();
		// The frame is placed against the right edge: for a parent 480 wide and a panel of 150,
		// the left margin must be 330.
		assertEquals(((View) d.getParent()).getWidth() - d.getLayoutParams().width, ((ViewGroup.MarginLayoutParams) d.getLayoutParams()).leftMargin);

		// Attached to the pile view so its slides are in the view tree and can be found.
		SlideInViewController slides = new SlideInViewController(0);
		stackPile.getView().addView(slides.getView());
		// s1 has no parent controller; s2 and s3 are opened from s1's controller, so s3 replaces
		// s2 just as c replaced b.
		slides.createSlideWithURL(app + "s1", 100, 20, false, null);
		WCWebViewController first = (WCWebViewController) slides.getActiveWebView().getViewController();
		for (String slide : new String[] {"s2", "s3"}) {
			PennyHost.animate();
			slides.createSlideWithURL(app + slide, 100, 20, false, first);
		}
		PennyHost.animate();
		assertEquals(app + "s3", slides.getActiveWebView().getUrl());
		assertNull(PennyHost.webView(slides.getView(), app + "s2"));
		assertNotNull(PennyHost.webView(slides.getView(), app + "s3"));
	}

	@Test
	public void popupsDragAndTheTopMenuHidesUpwardsOverAGrayOverlay() throws Exception {
		PennyHost.bridge(home, "StackPile", "openPopup", app + "popup", 200);
		ViewGroup popup = (ViewGroup) PennyHost.webView(stackPile.getView(), app + "popup").getParent();
		long now = SystemClock.uptimeMillis();
		// Down at (10, 10), then a move to (30, 40): the popup's margins follow the finger's
		// steps, 20 and 30.
		popup.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		popup.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 40, 0));
		assertEquals(20, ((ViewGroup.MarginLayoutParams) popup.getLayoutParams()).leftMargin);
		assertEquals(30, ((ViewGroup.MarginLayoutParams) popup.getLayoutParams()).topMargin);
		// The finger goes on by 10 and 10; the popup has moved under it, so the event's own
		// coordinates are 20 and 20.
		MotionEvent on = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 50, 0);
		on.offsetLocation(-20, -30);
		popup.onInterceptTouchEvent(on);
		// The margins grow by 10 each, to 30 and 40, so the drag follows the finger and not the
		// coordinates that moved with the popup.
		assertEquals(30, ((ViewGroup.MarginLayoutParams) popup.getLayoutParams()).leftMargin);
		assertEquals(40, ((ViewGroup.MarginLayoutParams) popup.getLayoutParams()).topMargin);

		final List<Animation> moves = new ArrayList<>();
		// Records every animation started on the top menu so the hide animation can be examined
		// later.
		WCWebViewController topMenu = new WCWebViewController(new KMViewFrame(0, 0, 200, 80)) {
			@Override
			public void startAnimation(Animation animation) {
				moves.add(animation);
				super.startAnimation(animation);
			}
		};
		stackPile.setTopMenuViewController(topMenu);
		PennyHost.animate();
		stackPile.autosize();
		stackPile.showTopMenu();
		PennyHost.animate();
		assertTrue(stackPile.isTopMenuVisible());
		View overlay = null;
		// The overlay is taken to be a child running an AlphaAnimation, its fade; if several are,
		// the last one is kept.
		for (int i = 0; i < stackPile.getView().getChildCount(); i++) {
			if (stackPile.getView().getChildAt(i).getAnimation() instanceof AlphaAnimation) {
				overlay = stackPile.getView().getChildAt(i);
			}
		}
		assertNotNull(overlay);

		// A drag inside the shown menu moves it by the finger's steps.
		ViewGroup.MarginLayoutParams menu = (ViewGroup.MarginLayoutParams) topMenu.getView().getLayoutParams();
		int shown = menu.topMargin;
		ViewGroup pile = stackPile.getView();
		// Down 40 below the menu's top, then up by 5 twice: the top margin must drop by the total
		// of 10.
		pile.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, menu.leftMargin + 10, shown + 40, 0));
		pile.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, menu.leftMargin + 10, shown + 35, 0));
		pile.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, menu.leftMargin + 10, shown + 30, 0));
		assertEquals(shown - 10, menu.topMargin);

		stackPile.hideTopMenu();
		PennyHost.animate();
		assertFalse(stackPile.isTopMenuVisible());
		Animation hide = moves.get(moves.size() - 1);
		// The last recorded animation is the hide. Set up for the menu's 200 by 80 size in a 320
		// by 470 parent and sampled at 500 ms, it must move Y by -80, the menu's full height.
		hide.initialize(200, 80, 320, 470);
		hide.setStartTime(0);
		Transformation moved = new Transformation();
		hide.getTransformation(500, moved);
		float[] values = new float[9];
		moved.getMatrix().getValues(values);
		assertEquals(-80, values[Matrix.MTRANS_Y], 0);
	}

	@Test
	public void aFooterLinkOpensATabWithTheFooterShownExceptOnTheLandingPage() throws Exception {
		WebView footer = PennyHost.webView(stackPile.getView(), app + "embeds-site/toolbar");
		// A footer link to another page keeps the footer shown.
		shadowOf(footer).getWebViewClient().shouldOverrideUrlLoading(footer, app + "offers");
		assertFalse(stackPile.getHideFooter());
		PennyHost.finishPages(activity);
		// A footer link to the home page, the landing page, hides the footer.
		shadowOf(footer).getWebViewClient().shouldOverrideUrlLoading(footer, app + "home");
		assertTrue(stackPile.getHideFooter());
	}

	@Test
	public void aResetThatReloadsNothingEndsSoLinksArePushedAndAComingTabShows() throws Exception {
		// The reset is posted by name and handled on the next idle; afterwards links must still
		// push and back must still return home.
		SimpleNotificationCenter.getInstance().notify("STACKPILE_RESET");
		PennyHost.idle();
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, app + "recepten");
		PennyHost.finishPages(activity);
		assertEquals(app + "recepten", stackPile.getCurrentTabController().getActiveWebView().getUrl());
		activity.onBackPressed();
		PennyHost.animate();
		assertEquals(home, stackPile.getCurrentTabController().getActiveWebView());

		WebView footer = PennyHost.webView(stackPile.getView(), app + "embeds-site/toolbar");
		shadowOf(footer).getWebViewClient().shouldOverrideUrlLoading(footer, app + "acties");
		PennyHost.finishPages(activity);
		// From the page the footer opened, a reset announced for the home URL must make home the
		// active page again.
		PennyHost.bridge(PennyHost.currentPage(), "StackPile", "menuLinkResetComing", app + "home");
		PennyHost.idle();
		assertEquals(home, stackPile.getCurrentTabController().getActiveWebView());
	}

	@Test
	public void reopeningTheShownTabKeepsItOnScreen() throws Exception {
		// Asks to open the tab already shown, with the home URL; after a real 1.5 second wait and
		// an idle, home must still be on screen.
		PennyHost.bridge(home, "StackPile", "openActiveContentTab", app + "home", false);
		Thread.sleep(1500);
		PennyHost.idle();
		assertTrue(home.isShown());
	}

	@Test
	public void aSlideOfNegativeHeightFitsTheScreenAndItsCloseRemovesIt() throws Exception {
		// A slide asked for with height -100 must still fit, its frame ending shorter than the
		// display.
		PennyHost.bridge(home, "StackPile", "createSlide", app + "slide", -100, 20, true, false);
		PennyHost.animate();
		WebView slide = PennyHost.webView(stackPile.getView(), app + "slide");
		View frame = (View) slide.getParent();
		assertTrue(frame.getLayoutParams().height < activity.getResources().getDisplayMetrics().heightPixels);

		// A close from the slide's own page removes its frame at once, with no animation run
		// first.
		PennyHost.bridge(slide, "StackPile", "close");
		assertNull(frame.getParent());
	}

	@Test
	public void aSecondLoadErrorShowsTheErrorViewAgain() throws Exception {
		WebViewClient client = shadowOf(home).getWebViewClient();
		client.onReceivedError(home, WebViewClient.ERROR_CONNECT, "offline", home.getUrl());
		// Two load errors in a row; after the second, the delegate's error view must be attached.
		client.onReceivedError(home, WebViewClient.ERROR_CONNECT, "offline", home.getUrl());
		assertNotNull(StackPileManager.getConfigDelegate().errorLoadingView().getParent());
	}

	@Test
	public void aNewContentControllerReplacesTheOldOnScreen() throws Exception {
		KMViewController old = stackPile.getContentViewController();
		// prepare runs before the swap; the old content view must then be detached and the new one
		// sit directly in the pile view.
		stackPile.prepare();
		KMViewController fresh = new KMViewController(activity);
		stackPile.setContentViewController(fresh);
		assertNull(old.getView().getParent());
		assertEquals(stackPile.getView(), fresh.getView().getParent());
	}

	@Test
	public void hostsAreAllowedByTheirWholeName() {
		StackPileConfiguration configuration = new StackPileConfiguration();
		configuration.allowHost("shop.example");
		assertTrue(configuration.isHostAllowed("shop.example"));
		// Only the whole host name matches; a longer name that merely starts with the allowed host
		// is refused.
		assertFalse(configuration.isHostAllowed("shop.example.net"));
	}

	@Test
	public void removingAViewThePagerLacksKeepsItsPages() {
		SPPagerAdapter adapter = new SPPagerAdapter();
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(adapter);
		adapter.addView(new View(activity));
		// Removing a view the adapter never held answers -1 and leaves the adapter on the pager
		// with its one page.
		assertEquals(-1, adapter.removeView(pager, new View(activity)));
		assertEquals(adapter, pager.getAdapter());
		assertEquals(1, adapter.getCount());
	}
}
