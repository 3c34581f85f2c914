package com.quarofen.holco.penny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingService;
import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.bridge.WCModuleStorage;
import com.quarofen.web.webview.WCWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import retailer.RetailerServer;

/**
 * Plays the host's part for the tests and the start run: the launcher, and the WebView's page
 * loads, answered with onPageFinished as a real WebView would.
 */
public final class PennyHost {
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

	/** Idles until the condition holds, for at most about 20 seconds; answers whether it held. */
	public static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 40 && !condition.call(); i++) {
			idle();
		}
		return condition.call();
	}

	/** The intent the system would start for the scheduled alarm of this component, or null. */
	public static Intent alarmIntent(Class<?> component) {
		android.app.AlarmManager alarms = (android.app.AlarmManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(component.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Plays the system's part for the next service the app started: creates and starts it with the recorded intent, waits until it stops itself, and returns the intent. */
	public static Intent runStartedService() throws Exception {
		Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		android.app.Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		idle();
		return intent;
	}

	/** Sends a page's bridge message to a module, as the page's script does, and runs what it posts. */
	public static void page(WebView webView, String module, String method, Object... args) throws Exception {
		bridge(webView, module, method, args);
		idle();
	}

	/** Waits up to ten seconds for the app to run these scripts in the page. */
	public static void awaitScripts(WebView webView, String... expected) {
		List<String> scripts = scripts(webView);
		for (int i = 0; i < 20 && !scripts.containsAll(Arrays.asList(expected)); i++) {
			idle();
		}
		Assert.assertTrue(scripts.toString(), scripts.containsAll(Arrays.asList(expected)));
	}

	/** The Play Store's part: binding its BIND intent, to its package, reaches this billing service. */
	public static void playStore(PlayStoreBillingService billingService) {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent bind = new Intent(PlayStoreBillingService.ACTION_BIND).setPackage(PlayStoreBillingService.PACKAGE);
		application.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PlayStoreBillingService.PACKAGE, PlayStoreBillingService.class.getName()), billingService);
		application.setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	/** Plays a page's bridge message: its script navigates to knb:// and the JSON message. */
	public static boolean bridge(WebView page, String module, String method, Object... args) throws Exception {
		JSONObject message = new JSONObject().put("module", module).put("method", method).put("args", new JSONArray(Arrays.asList(args)));
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "knb://" + URLEncoder.encode(message.toString(), "UTF-8"));
	}

	/** The scripts the app ran in the page. */
	public static List<String> scripts(WebView page) {
		return ((PageWebView) Shadow.extract(page)).scripts;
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

	/** The web view of the stack pile's current tab: the landing page once the start's pages finished. */
	public static WCWebView currentPage() {
		return ((StackPileViewController) WCModuleStorage.getDefaultStorage().getModule("StackPile")).getCurrentTabController().getActiveWebView();
	}
}
