/*
 * Calls PennyModule's methods as a page would, through PennyHost.page with the module's class
 * name, and follows the screens they start. openTeaser opens a browser screen whose bar drives its
 * web view's history; closing it returns to the main screen, which still takes background updates.
 * startGame opens a landscape game screen with the player added to its URL. saveImageToDevice
 * downloads an image, stores it in the media store and calls the page's named callback with true
 * or false. tap sends a touch, and assertBringsBack checks the reorder-to-front intent back to
 * PennyActivity.
 */
package com.quarofen.holco.penny.webcore.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarofen.core.touch.utils.ImageUtils;
import com.quarofen.holco.penny.PageWebView;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.holco.penny.activity.PennyGameActivity;
import com.quarofen.holco.penny.activity.PennyTeaserActivity;
import com.quarofen.holco.penny.utils.PennyUtility;
import com.quarofen.holco.pennycore.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(PennyTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PennyModuleTest {
	/**
	 * Class name the page uses to address the module.
	 */
	private static final String MODULE = PennyModule.class.getName();

	@Test
	public void openTeaserShowsThePageWithItsControlsAndClosingLeavesTheMainScreenWhole() throws Exception {
		ActivityController<PennyActivity> main = PennyHost.launch();
		PennyHost.finishPages(main.get());
		String url = PennyHost.server().siteUrl() + "teaser", next = url + "/next";
		PennyHost.page(PennyHost.currentPage(), MODULE, "openTeaser", url, true);
		assertEquals(R.anim.slide_in_from_bottom, shadowOf(main.get()).getPendingTransitionEnterAnimationResourceId());
		// The lifecycle follows a real switch of screens: main pauses, the teaser is created from
		// the intent main started, then main stops.
		main.pause();
		ActivityController<PennyTeaserActivity> teaser = Robolectric.buildActivity(PennyTeaserActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		main.stop();
		WebView web = PennyHost.webViews(teaser.get().getWindow().getDecorView()).get(0);
		assertEquals(url, web.getUrl());
		// The bar is the first child of the root layout, and its children are taken by position:
		// back, forward, close, refresh, open externally.
		ViewGroup bar = (ViewGroup) ((ViewGroup) teaser.get().findViewById(R.id.rootLayout)).getChildAt(0);
		ImageView back = (ImageView) bar.getChildAt(0), forward = (ImageView) bar.getChildAt(1);
		View close = bar.getChildAt(2), refresh = bar.getChildAt(3), openExternally = bar.getChildAt(4);
		// With nothing to go back or forward to, both arrows start inactive.
		assertArrows(back, R.drawable.backwards_inactive, forward, R.drawable.forwards_inactive);

		// The host's part: the page follows a link.
		PageWebView shadow = Shadow.extract(web);
		// Two entries, the teaser URL and then the next page, leave the view on the next page with
		// one step back.
		shadow.pushEntryToHistory(url);
		shadow.pushEntryToHistory(next);
		// The arrows are checked only after the load finishes.
		PennyHost.finishPages(teaser.get());
		assertArrows(back, R.drawable.backwards_active, forward, R.drawable.forwards_inactive);
		// Back returns to the teaser URL, so back turns inactive and forward active.
		tap(back);
		PennyHost.finishPages(teaser.get());
		assertEquals(url, web.getUrl());
		assertArrows(back, R.drawable.backwards_inactive, forward, R.drawable.forwards_active);
		tap(forward);
		assertEquals(next, web.getUrl());
		// Refresh reloads the current page once, and open externally hands the current URL, next,
		// to a VIEW intent.
		tap(refresh);
		assertEquals(1, shadow.getReloadInvocations());
		tap(openExternally);
		Intent external = shadowOf(teaser.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(next, external.getDataString());

		// Closing from the page and tapping close both bring the main screen back; the tap also
		// finishes the teaser with the slide-in-from-top animation.
		PennyHost.page(web, MODULE, "closeTeaser");
		assertBringsBack(teaser.get());
		tap(close);
		assertTrue(teaser.get().isFinishing());
		assertBringsBack(teaser.get());
		assertEquals(R.anim.slide_in_from_top, shadowOf(teaser.get()).getPendingTransitionEnterAnimationResourceId());
		// The teaser pauses, main restarts and resumes, then the teaser stops and is destroyed, as
		// in a real return.
		teaser.pause();
		main.restart().resume();
		teaser.stop().destroy();

		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// After the teaser is destroyed, a red background set through PennyUtility must still show
		// on the main screen.
		PennyUtility.getDefaultUtility().updateBackground(red);
		PennyUtility.getDefaultUtility().updateBlurBackground(red);
		PennyHost.idle();
		Bitmap shown = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		main.get().findViewById(R.id.rootLayout).getBackground().draw(new Canvas(shown));
		assertEquals(Color.RED, shown.getPixel(10, 10));
	}

	@Test
	public void startGameShowsTheGameInLandscapeWithThePlayerInItsUrl() throws Exception {
		ActivityController<PennyActivity> main = PennyHost.launch();
		PennyHost.finishPages(main.get());
		String url = PennyHost.server().siteUrl() + "game?level=1";
		// The arguments are the URL, the title shown in the bar, the user id and the player name.
		PennyHost.page(PennyHost.currentPage(), MODULE, "startGame", url, "Memory", "u1", "Anna Bee");
		PennyGameActivity game = Robolectric.buildActivity(PennyGameActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// A second call with an empty player name; its intent is read below.
		PennyHost.page(PennyHost.currentPage(), MODULE, "startGame", url, "Memory", "u1", "");
		// The URL already has a query, so uid and playerName follow with &, and the space in the
		// name is encoded as %20.
		assertEquals(url + "&uid=u1&playerName=Anna%20Bee", PennyHost.webViews(game.getWindow().getDecorView()).get(0).getUrl());
		// The second call's intent carries the URL unchanged.
		assertEquals(url, shadowOf(main.get()).getNextStartedActivity().getStringExtra("url"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		// In the game bar, child 0 is the logo, child 2 the title and child 1 closes the screen.
		ViewGroup bar = (ViewGroup) ((ViewGroup) game.findViewById(R.id.rootLayout)).getChildAt(0);
		assertEquals(R.drawable.penny_logo, shadowOf(((ImageView) bar.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals("Memory", ((TextView) bar.getChildAt(2)).getText().toString());
		tap(bar.getChildAt(1));
		assertTrue(game.isFinishing());
		assertBringsBack(game);
		// Closing slides the game out to the bottom.
		assertEquals(R.anim.slide_out_to_bottom, shadowOf(game).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void saveImageToDeviceStoresTheServedImageAndCallsBackTrue() throws Exception {
		PennyHost.finishPages(PennyHost.launch().get());
		PennyHost.page(PennyHost.currentPage(), MODULE, "saveImageToDevice", "saved", PennyHost.server().siteUrl() + "img/sticker.png");
		// The first argument names the callback, and success shows up on the page as this script.
		PennyHost.awaitScripts(PennyHost.currentPage(), "eval(saved(true))");
		// The stored file must match the server's source image byte for byte.
		byte[] served = Files.readAllBytes(new File("stubs/server/data/site/img/sticker.png").toPath());
		assertTrue(Arrays.equals(served, Files.readAllBytes(new File(ImageUtils.getImagePath("Penny")).toPath())));
		// Exactly one image is recorded in the media store.
		assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void saveImageToDeviceCallsBackFalseWhenTheDownloadFails() throws Exception {
		PennyHost.finishPages(PennyHost.launch().get());
		// One image the server lacks, and one URL on localhost port 1 with a space in its name;
		// each must call its own callback with false.
		PennyHost.page(PennyHost.currentPage(), MODULE, "saveImageToDevice", "missing", PennyHost.server().siteUrl() + "img/none.png");
		PennyHost.page(PennyHost.currentPage(), MODULE, "saveImageToDevice", "unreachable", "http://localhost:1/a b.png");
		PennyHost.awaitScripts(PennyHost.currentPage(), "eval(missing(false))", "eval(unreachable(false))");
	}

	private static void tap(View view) {
		// A down and an up at (1,1) inside the view make a tap through the touch path rather than
		// a direct click.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void assertArrows(ImageView back, int backImage, ImageView forward, int forwardImage) {
		// Compares the resource each arrow's drawable was created from.
		assertEquals(backImage, shadowOf(back.getDrawable()).getCreatedFromResId());
		assertEquals(forwardImage, shadowOf(forward.getDrawable()).getCreatedFromResId());
	}

	/** The screen brings the app's main screen to the front. */
	private static void assertBringsBack(Activity screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(PennyActivity.class.getName(), intent.getComponent().getClassName());
		// The main screen is brought forward with reorder-to-front rather than started anew.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}
}
