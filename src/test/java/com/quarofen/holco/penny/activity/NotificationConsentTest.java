/*
 * Checks the notification consent dialog the app shows on start. Answering Ja stores the setting
 * as true, starts the push registration service and passes its device token to the first page.
 * Answering Nee stores false, and a later launch then shows no dialog and starts no service.
 * answer checks the dialog's title and button label, then clicks the chosen button.
 */
package com.quarofen.holco.penny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quarofen.core.touch.utils.SharedPreferencesUtility;
import com.quarofen.holco.penny.PageWebView;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.pushnotifications.PushNotificationManager;
import com.quarofen.pushnotifications.PushNotificationRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(PennyTestRunner.class)
public class NotificationConsentTest {

	private static void answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notificaties", shadowOf(dialog).getTitle());
		// Ja is the neutral button and Nee the negative one.
		assertEquals(button == DialogInterface.BUTTON_NEUTRAL ? "Ja" : "Nee", dialog.getButton(button).getText());
		dialog.getButton(button).performClick();
		// Idles so the work the click posts has run before the caller checks its effects.
		PennyHost.idle();
	}

	@Test
	public void jaRegistersAndHandsTheTokenToThePages() throws Exception {
		PennyActivity activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(SharedPreferencesUtility.getBoolean(PennyBaseActivity.RECEIVE_NOTIFICATION_SETTINGS_FLAG));

		assertEquals(PushNotificationRegistrationIntentService.class.getName(), PennyHost.runStartedService().getComponent().getClassName());
		String token = PushNotificationManager.getDefaultManager().getDeviceToken();
		PageWebView page = Shadow.extract(PennyHost.webViews(activity.getWindow().getDecorView()).get(0));
		// The token reaches the page only as this exact script text, so any change in quoting or
		// wrapping fails here.
		assertTrue(page.scripts.contains("eval(window.onDeviceToken('" + token + "'))"));
	}

	@Test
	public void neeRegistersNothingAndNoLaterStartAsks() throws Exception {
		// No page finishing is needed here: the dialog is already up after launch.
		PennyHost.launch();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The flag exists but is false, which sets a refusal apart from never having been asked.
		assertTrue(SharedPreferencesUtility.hasPreference(PennyBaseActivity.RECEIVE_NOTIFICATION_SETTINGS_FLAG));
		assertFalse(SharedPreferencesUtility.getBoolean(PennyBaseActivity.RECEIVE_NOTIFICATION_SETTINGS_FLAG));

		// Clearing the recorded dialogs makes the check below see only what the second launch
		// shows.
		ShadowAlertDialog.reset();
		PennyHost.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
