package com.quarofen.webcore.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.quarofen.holco.penny.PageWebView;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.pushnotifications.PushNotificationManager;
import com.quarofen.pushnotifications.PushNotificationUnregistrationIntentService;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(PennyTestRunner.class)
public class PushNotificationModuleTest {
	/**
	 * The page's WebView; page() reads it, so it is only usable after start() has set it.
	 */
	private WebView _page;

	@Before
	public void start() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		_page = PennyHost.webViews(activity.getWindow().getDecorView()).get(0);
	}

	/** Plays the page: sends the bridge message and returns the scripts the app then ran in the page. */
	private List<String> page(String method, Object... args) throws Exception {
		// For page("setPushNotificationBadgeCount", 3) the message holds the module's full class
		// name, the method name and args [3].
		String message = new JSONObject().put("module", PushNotificationModule.class.getName()).put("method", method).put("args", new JSONArray(Arrays.asList(args))).toString();
		PageWebView shadow = Shadow.extract(_page);
		// Clearing first means the returned list holds only this call's scripts; the caller gets
		// the same list object, so the next page() call empties it.
		shadow.scripts.clear();
		// The message is URL-encoded under the knb scheme so the client can take it as a bridge
		// call instead of a page load.
		shadowOf(_page).getWebViewClient().shouldOverrideUrlLoading(_page, "knb://" + URLEncoder.encode(message, "UTF-8"));
		// Idling runs the queued main-thread work, so the answering script is recorded before the
		// list is returned.
		PennyHost.idle();
		return shadow.scripts;
	}

	@Test
	public void registerUnregisterAndGetDeviceToken() throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		PennyHost.idle();
		PennyHost.runStartedService();
		String token = PushNotificationManager.getDefaultManager().getDeviceToken();
		// The answer calls the named callback with the token as a quoted string.
		assertTrue(page("getDeviceToken", "onToken").contains("eval(onToken(\"" + token + "\"))"));

		page("unregisterForNotifications");
		// runStartedService returns the intent of the service it ran, so its component shows that
		// unregistering started the unregistration service.
		assertEquals(PushNotificationUnregistrationIntentService.class.getName(), PennyHost.runStartedService().getComponent().getClassName());
		// With no registration the token is answered as null.
		assertTrue(page("getDeviceToken", "onToken").contains("eval(onToken(null))"));

		page("registerForNotifications");
		PennyHost.runStartedService();
		String newToken = PushNotificationManager.getDefaultManager().getDeviceToken();
		// Registering again gives a different token from the first.
		assertNotEquals(token, newToken);
		assertTrue(page("getDeviceToken", "onToken").contains("eval(onToken(\"" + newToken + "\"))"));
	}

	@Test
	public void activePushNotificationAndBadgeCount() throws Exception {
		Bundle push = new Bundle();
		push.putString("message", "Nieuwe folder");
		PushNotificationManager.getDefaultManager().setActivePushNotification(push);
		// The answer holds the bundle's message plus applicationInForeground set to true.
		assertTrue(page("getActivePushNotification", "onPush").contains("eval(onPush({\"applicationInForeground\":true,\"message\":\"Nieuwe folder\"}))"));
		page("clearActivePushNotification");
		assertTrue(page("getActivePushNotification", "onPush").contains("eval(onPush(null))"));

		page("setPushNotificationBadgeCount", 3);
		page("clearPushNotificationBadgeCount");
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The default of -1 makes a missing extra fail the check; the set broadcast is second to
		// last and the clear broadcast is last.
		assertEquals(3, sent.get(sent.size() - 2).getIntExtra("badge_count", -1));
		assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", sent.get(sent.size() - 1).getAction());
	}
}
