/*
 * Checks session and push behaviour of the application through PennyHost. The first test waits
 * until the server holds a session whose deviceSessionId equals the client's active session id. It
 * then expects a pause to schedule a MetricsSessionTerminateService alarm carrying that id, and a
 * resume to cancel that alarm while the same session stays open. The second test registers the
 * device under a set Android ID, disables push notifications, and expects creating KMActivity to
 * post the device again.
 */
package com.quarofen.services.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonObject;
import com.quarofen.core.activity.KMActivity;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.services.metrics.MetricsServiceClient;
import com.quarofen.services.metrics.MetricsSessionTerminateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(PennyTestRunner.class)
public class KMServiceApplicationTest {

	@Test
	public void startRegistersASessionThatAShortPauseKeeps() throws Exception {
		ActivityController<PennyActivity> app = PennyHost.launch();
		String session = MetricsServiceClient.getActiveSessionId();
		assertTrue(PennyHost.until(() -> PennyHost.server().sessions().values().stream().anyMatch(s -> session.equals(s.get("deviceSessionId").getAsString()))));

		app.pause();
		// The pending alarm's intent names the session to end in the extra session.active.
		assertEquals(session, PennyHost.alarmIntent(MetricsSessionTerminateService.class).getStringExtra("session.active"));
		app.resume();
		assertNull(PennyHost.alarmIntent(MetricsSessionTerminateService.class));
		assertEquals(session, MetricsServiceClient.getActiveSessionId());
		PennyHost.idle();
		// Idling first lets anything the resume started reach the server before checking that no
		// session was closed.
		assertTrue(PennyHost.server().sessions().values().stream().noneMatch(s -> s.get("closed").getAsBoolean()));
	}

	@Test
	public void disablingPushNotificationsLeavesTheGatewayOn() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		PennyHost.launch();
		assertTrue(PennyHost.until(() -> PennyHost.server().devices().containsKey("9774d56d682e549c")));
		JsonObject registered = PennyHost.server().devices().get("9774d56d682e549c");

		((KMServiceApplication) RuntimeEnvironment.getApplication()).disablePushNotifications();
		Robolectric.buildActivity(KMActivity.class).create();
		// Compared by identity, so this holds only once the server has stored a new entry for the
		// device, even if its content is unchanged.
		assertTrue(PennyHost.until(() -> PennyHost.server().devices().get("9774d56d682e549c") != registered));
	}
}
