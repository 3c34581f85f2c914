package com.quarofen.holco.penny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import retailer.RetailerServer;

/**
 * Plays the host's part for the tests and the start run: the launcher, and the WebView's page
 * loads, answered with onPageFinished as a real WebView would.
 */
public final class PennyHost {
	private static RetailerServer _server;
	private static final Map<WebView, String> FINISHED = new WeakHashMap<>();

	private PennyHost() {
	}

	public static RetailerServer server() {
		return PennyTestRunner.server;
	}

	/** Starts PennyActivity as the launcher does, with the server running. */
	public static ActivityController<PennyActivity> launch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(org.robolectric.RuntimeEnvironment.getApplication(), PennyActivity.class);
		return Robolectric.buildActivity(PennyActivity.class, launch).setup();
	}

	/** Answers every page load with onPageFinished until no web view has an unfinished page. */
	public static void finishPages(Activity activity) {
		for (int round = 0; round < 20; round++) {
			idle();
			boolean finished = false;
			for (WebView webView : webViews(activity.getWindow().getDecorView())) {
				String url = webView.getUrl();
				if (url != null && !url.equals(FINISHED.get(webView))) {
					FINISHED.put(webView, url);
					shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
					finished = true;
				}
			}
			if (!finished) {
				return;
			}
		}
	}

	/** Runs what background work posted to the main looper, waiting a little for it to arrive. */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	public static List<WebView> webViews(View view) {
		List<WebView> result = new ArrayList<>();
		if (view instanceof WebView) {
			result.add((WebView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.addAll(webViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result;
	}

	/** Plays a page's bridge message: its script navigates to knb:// and the JSON message. */
	public static boolean bridge(WebView page, String module, String method, Object... args) throws Exception {
		org.json.JSONObject message = new org.json.JSONObject().put("module", module).put("method", method).put("args", new org.json.JSONArray(java.util.Arrays.asList(args)));
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "knb://" + java.net.URLEncoder.encode(message.toString(), "UTF-8"));
	}

	/** The scripts the app ran in the page. */
	public static List<String> scripts(WebView page) {
		return ((PageWebView) org.robolectric.shadow.api.Shadow.extract(page)).scripts;
	}

	/** The web view under view showing url, or null. */
	public static WebView webView(View view, String url) {
		for (WebView webView : webViews(view)) {
			if (url.equals(webView.getUrl())) {
				return webView;
			}
		}
		return null;
	}

	/** Lets a second of main looper time pass, so animations run to their end. */
	public static void animate() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}
}
