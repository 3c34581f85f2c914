/*
 * Checks the login-and-password style of KMAlertView. The two text fields it creates receive typed
 * text, and that text reaches the confirm callback when the positive button is pressed. The dialog
 * records which button was pressed and gives each field its input type. After a second show, the
 * fields the dialog returns must be the ones in its current window.
 */
package com.quarofen.core.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(PennyTestRunner.class)
public class KMAlertViewTest {

	@Test
	public void loginDialogHandsTheTypedLoginAndPasswordToConfirm() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The main and current activity contexts both point at the test activity before the dialog
		// is built.
		ContextUtils.getInstance().setMainActivityContext(activity);
		ContextUtils.getInstance().setCurrentActivityContext(activity);
		final String[] typed = new String[1];

		KMAlertView dialog = KMAlertView.createConfirmationDialog("Log in", "", "Cancel", null, "OK",
				(view, error) -> typed[0] = view.getPlainTextEditText().getText() + "/" + view.getSecureTextEditText().getText());
		// The style is set before show, which is when the two fields are expected to exist.
		dialog.setStyle(KMAlertViewStyle.KMAlertViewStyleLoginAndPasswordInput);
		dialog.show();
		dialog.getPlainTextEditText().setText("ann@example.com");
		dialog.getSecureTextEditText().setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets any work posted by the click run before the checks.
		ShadowLooper.idleMainLooper();

		assertEquals("ann@example.com/secret", typed[0]);
		// getCurrentItem holds the pressed button's constant, here BUTTON_POSITIVE.
		assertEquals(DialogInterface.BUTTON_POSITIVE, dialog.getCurrentItem());
		// The login field is email text, and the secret field is password text.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, dialog.getPlainTextEditText().getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, dialog.getSecureTextEditText().getInputType());

		// Shown again, the fields handed out are the ones on screen.
		dialog.show();
		// Each field's root view must be the window's decor view, so a re-show does not return
		// stale fields from an earlier view tree.
		assertSame(dialog.getWindow().getDecorView(), dialog.getPlainTextEditText().getRootView());
		assertSame(dialog.getWindow().getDecorView(), dialog.getSecureTextEditText().getRootView());
	}
}
