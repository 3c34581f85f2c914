/*
 * Sends push messages as GCM would and checks the result. A message with text posts a notification
 * titled Penny whose tap opens PennyActivity with the message's page; it is also recorded as the
 * active push notification and handed to the open page. A message without text posts nothing.
 * deliver sends the broadcast, runs the service it starts and returns the notification manager's
 * shadow.
 */
package com.quarofen.holco.penny.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quarofen.holco.penny.PageWebView;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.holco.pennycore.R;
import com.quarofen.pushnotifications.PushNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(PennyTestRunner.class)
public class GcmMessageTest {

	/** Plays GCM (its ordered RECEIVE broadcast) and the system (starting the service the receiver asked for). */
	private static ShadowNotificationManager deliver(Intent message) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// An ordered broadcast with the RECEIVE action, the app's package as category and a sender
		// in from, the form in which GCM delivers it.
		app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("from", "sender"), null);
		PennyHost.idle();
		// runStartedService takes the service the receiver started, which must be
		// GcmIntentService, and runs it.
		assertEquals(GcmIntentService.class.getName(), PennyHost.runStartedService().getComponent().getClassName());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void messagePostsANotificationThatOpensTheApp() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		Notification notification = deliver(new Intent().putExtra("message", "Nieuwe folder").putExtra("page", "home")).getAllNotifications().get(0);

		assertEquals("Penny", shadowOf(notification).getContentTitle());
		assertEquals("Nieuwe folder", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PennyActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("home", tap.getStringExtra("page"));
		// The tap intent is marked as coming from a notification and carries the page.
		assertTrue(tap.getBooleanExtra("intentFromNotification", false));
		assertEquals("home", PushNotificationManager.getDefaultManager().getActivePushNotification().getString("page"));
		PageWebView page = Shadow.extract(PennyHost.webViews(activity.getWindow().getDecorView()).get(0));
		// With the activity running, the JSON the page receives reports applicationInForeground
		// true alongside the message's extras.
		assertTrue(page.scripts.contains("eval(window.onPushNotification({\"applicationInForeground\":true,\"page\":\"home\",\"intentFromNotification\":true,\"message\":\"Nieuwe folder\"}))"));
	}

	@Test
	public void messageWithoutTextPostsNothing() throws Exception {
		// Without a message extra the service still runs, as deliver checks, but no notification
		// appears.
		assertEquals(0, deliver(new Intent().putExtra("page", "home")).size());
	}
}
