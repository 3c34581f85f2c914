/*
 * Checks that, with push notifications enabled, registering a device token posts it with its
 * project identifier and operating system to the server's register endpoint.
 */
package com.quarofen.services.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.services.application.KMServiceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PennyTestRunner.class)
public class PushNotificationServiceClientTest {

	@Test
	public void enabledPushNotificationsRegisterTheTokenWithTheServer() throws Exception {
		// Requests start on the main activity's UI thread, so the caller is the running app.
		PennyHost.launch();
		((KMServiceApplication) RuntimeEnvironment.getApplication()).enablePushNotifications();
		PushNotificationServiceClient.registerDeviceToken("token-1", "project-1");
		// Polls for up to 20 idle rounds for the token to arrive, with no assertion inside the
		// loop.
		for (int i = 0; i < 20 && !PennyHost.server().pushRegistrations().containsKey("token-1"); i++) {
			PennyHost.idle();
		}

		JsonObject held = PennyHost.server().pushRegistrations().get("token-1");
		assertEquals("project-1", held.get("projectIdentifier").getAsString());
		assertEquals("ANDROID", held.get("operatingSystem").getAsString());
		// requests holds each call as its method and path.
		assertTrue(PennyHost.server().requests().contains("POST /services/pushnotifications/register"));
	}
}
