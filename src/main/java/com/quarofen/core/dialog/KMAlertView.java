/*
 * Builds alert dialogs with one, two or three buttons and an optional name and password field
 * pair. Each factory wires every button so that a click first records which button was pressed and
 * then calls that button's handler with the dialog itself. The handler can then read
 * getCurrentItem and the input fields. Callers pick an input style with setStyle before calling
 * show, which adds the fields before the dialog first appears.
 */
package com.quarofen.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.touch.utils.ContextUtils;

public class KMAlertView extends AlertDialog {
	/**
	 * Holds the DialogInterface constant of the last clicked button. The positive, negative and
	 * neutral constants are -1, -2 and -3, so the initial 0 means no button has been pressed yet.
	 */
	private int _currentItem;
	/**
	 * Defaults to no input fields; show reads it only while both fields are still null.
	 */
	private KMAlertViewStyle _style = KMAlertViewStyle.KMAlertViewStyleDefault;
	private EditText _plainTextEditText;
	private EditText _secureTextEditText;

	public KMAlertView(Context context) {
		super(context);
	}

	public static KMAlertView createNotificationDialog(String title, String message,
			final String confirmButtonText, final CompletionHandler<KMAlertView> onConfirmationHandler) {
		// The dialog is bound to the main activity context from ContextUtils, while show builds
		// its fields from the current activity context.
		final KMAlertView alertView = new KMAlertView(ContextUtils.getInstance().getMainActivityContext());

		// prepare and set the data to be shown in the dialog box
		alertView.setTitle(title);
		alertView.setMessage(message);
		alertView.setButton(DialogInterface.BUTTON_POSITIVE, confirmButtonText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Storing the button before the callback lets a handler shared between
						// buttons tell them apart. The handler's second argument is always null,
						// and the dialog still dismisses after the click when no handler is given.
						alertView.setCurrentItem(whichButton);
						if (onConfirmationHandler != null) {
							onConfirmationHandler.onCompletion(alertView, null);
						}
					}
				});
		return alertView;
	}

	/**
	 * Three-button variant: confirm maps to the positive button, other to the neutral button and
	 * cancel to the negative button, each with its own optional handler.
	 */
	public static KMAlertView createConfirmationDialog(String title, String message,
			final String cancelButtonText, final CompletionHandler<KMAlertView> onCancellationHandler,
			final String confirmButtonText, final CompletionHandler<KMAlertView> onConfirmationHandler,
			final String otherButtonText, final CompletionHandler<KMAlertView> onOtherHandler) {
		final KMAlertView alertView = new KMAlertView(ContextUtils.getInstance().getMainActivityContext());

		// prepare and set the data to be shown in the dialog box
		alertView.setTitle(title);
		alertView.setMessage(message);
		alertView.setButton(DialogInterface.BUTTON_POSITIVE, confirmButtonText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						alertView.setCurrentItem(whichButton);
						if (onConfirmationHandler != null) {
							onConfirmationHandler.onCompletion(alertView, null);
						}
					}
				});
		alertView.setButton(DialogInterface.BUTTON_NEUTRAL, otherButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				alertView.setCurrentItem(whichButton);
				if (onOtherHandler != null) {
					onOtherHandler.onCompletion(alertView, null);
				}
			}
		});
		alertView.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				alertView.setCurrentItem(whichButton);
				if (onCancellationHandler != null) {
					onCancellationHandler.onCompletion(alertView, null);
				}
			}
		});
		return alertView;
	}

	/**
	 * Same wiring as the three-button variant, without the neutral button.
	 */
	public static KMAlertView createConfirmationDialog(String title, String message, final String cancelButtonText,
			final CompletionHandler<KMAlertView> onCancellationHandler, final String confirmButtonText,
			final CompletionHandler<KMAlertView> onConfirmationHandler) {
		final KMAlertView alertView = new KMAlertView(ContextUtils.getInstance().getMainActivityContext());

		// prepare and set the data to be shown in the dialog box
		alertView.setTitle(title);
		alertView.setMessage(message);
		alertView.setButton(DialogInterface.BUTTON_POSITIVE, confirmButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				alertView.setCurrentItem(whichButton);
				if (onConfirmationHandler != null) {
					onConfirmationHandler.onCompletion(alertView, null);
				}
			}
		});
		alertView.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				alertView.setCurrentItem(whichButton);
				if (onCancellationHandler != null) {
					onCancellationHandler.onCompletion(alertView, null);
				}
			}
		});
		return alertView;
	}

	/**
	 * Input fields are created only here, so setStyle must be called before show. Until then, and
	 * for styles that do not include a field, the EditText getters return null. The first call with
	 * a non-default style builds the fields and sets the dialog's view; the dialog installs its
	 * content once, so a later show keeps the fields it displays.
	 */
	@Override
	public void show() {
		// Because both fields must still be null, a second show reuses the fields already built,
		// and changing the style after that first build has no effect.
		if (!_style.equals(KMAlertViewStyle.KMAlertViewStyleDefault) && _plainTextEditText == null && _secureTextEditText == null) {
			LinearLayout linearLayout = new LinearLayout(ContextUtils.getInstance().getCurrentActivityContext());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			// These padding values are raw pixels, not density-independent units.
			linearLayout.setPadding(10, 0, 10, 10);
			// The login-and-password style matches both checks, so it gets the plain field
			// followed by the secure field, stacked top to bottom in that order.
			if (_style.equals(KMAlertViewStyle.KMAlertViewStylePlainTextInput)
					|| _style.equals(KMAlertViewStyle.KMAlertViewStyleLoginAndPasswordInput)) {
				_plainTextEditText = new EditText(ContextUtils.getInstance().getCurrentActivityContext());
				_plainTextEditText.setHint("Gebruikersnaam");
				// The email-address variation only picks the keyboard layout; no format check is
				// made on the typed text.
				_plainTextEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				linearLayout.addView(_plainTextEditText);
			}
			if (_style.equals(KMAlertViewStyle.KMAlertViewStyleSecureTextInput)
					|| _style.equals(KMAlertViewStyle.KMAlertViewStyleLoginAndPasswordInput)) {
				_secureTextEditText = new EditText(ContextUtils.getInstance().getCurrentActivityContext());
				_secureTextEditText.setHint("Wachtwoord");
				_secureTextEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// The transformation masks the shown characters on top of the password input type.
				_secureTextEditText.setTransformationMethod(new PasswordTransformationMethod());
				linearLayout.addView(_secureTextEditText);
			}
			// This must run before super.show so the layout becomes part of the content the dialog
			// installs.
			this.setView(linearLayout);
		}
		super.show();
	}

	public int getCurrentItem() {
		return _currentItem;
	}

	/**
	 * Every button listener calls this; a value set by a caller is overwritten by the next click.
	 */
	public void setCurrentItem(int currentItem) {
		this._currentItem = currentItem;
	}

	public KMAlertViewStyle getStyle() {
		return _style;
	}

	public void setStyle(KMAlertViewStyle style) {
		this._style = style;
	}

	public EditText getPlainTextEditText() {
		return _plainTextEditText;
	}

	public EditText getSecureTextEditText() {
		return _secureTextEditText;
	}

}
