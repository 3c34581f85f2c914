package com.quarofen.webcore.modules;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.modules.R;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class to show a dialog
 */
public class DialogModule implements WebCoreModule, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {

	/**
	 * The latest alertComplex dialog, until one of its buttons closes it. There is only one slot,
	 * so a second alertComplex call replaces the first dialog here; each button closes its own
	 * dialog.
	 */
	private Dialog _activeDialog = null;

	
	// date dialog members
	private Calendar _startDateTime;
	/**
	 * Set by the selectDate variants and read in onDateSet. When true the date is reported
	 * directly. When false a time picker follows.
	 */
	private boolean _onlySelectDate;
	/**
	 * Date parts kept between onDateSet and onTimeSet. The month is 0-based, as Calendar and
	 * DatePicker both use it.
	 */
	private int _selectedDay;
	private int _selectedMonth;
	private int _selectedYear;
	/**
	 * A new date picker is only shown while this is null or no longer showing.
	 */
	private DatePickerDialog _datePickerDialog;
	private TimePickerDialog _timePickerDialog;

	/**
	 * Height of each alertComplex button in dp. Buttons are stacked CUSTOM_BUTTON_HEIGHT + 1 dp
	 * apart to leave room for a 1 dp separator.
	 */
	private static final int CUSTOM_BUTTON_HEIGHT = 50;
	
	private EditText _usernameEditText;
	private EditText _passwordEditText;

	// data
	private String _callback;
	/**
	 * Every dialog method overwrites _webView and _callback. If dialogs overlap, the older one's
	 * buttons report to the latest callback.
	 */
	private WCWebView _webView;
	/**
	 * Output looks like yyyy-MM-ddTHH:mm:ss followed by a +hhmm offset. Locale.US keeps the digits
	 * ASCII. Input must match exactly, or parsing fails and "now" is used instead.
	 */
	private DateFormat dateFormatterIso8601 = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	
	// methods

	/**
	 * Show a more powerful alert dialog
	 * 
	 * @param callback
	 *            The javascript callback function to call
	 * @param title
	 *            The title of the dialog
	 * @param message
	 *            The message of the dialog
	 * @param buttons
	 *            Array with button titles
	 * @param webView
	 *            The WCWebView instance that started this alert
	 */
	public void alertComplex(final String callback, final String title,
			final String message, final List<String> buttons,
			final WCWebView webView) {

		_webView = webView;
		_callback = callback;

		final AlertDialog dialogBuilder = new AlertDialog.Builder(
				ContextUtils.getInstance().getCurrentActivityContext()).create();
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);

		KMViewLayout multipleButtonView = new KMViewLayout(
				ContextUtils.getInstance().getCurrentActivityContext());
		multipleButtonView.setLayoutParams(new KMViewLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int buttonIndex = 0; buttonIndex < buttons.size(); buttonIndex++) {
			final int selectButtonIndex = buttonIndex;
			Button button = new Button(ContextUtils.getInstance()
					.getCurrentActivityContext());
			button.setText(buttons.get(selectButtonIndex));
			button.setBackgroundResource(R.drawable.alert_button);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View buttonView) {
					// The chosen button's own title is what gets sent, not its index, so two
					// buttons with the same title cannot be told apart.
					alertText(buttons.get(selectButtonIndex));
					dialogBuilder.dismiss();
					if (_activeDialog == dialogBuilder) {
						_activeDialog = null;
					}
				}
			});
			
			TextView lineView = new TextView(ContextUtils.getInstance().getCurrentActivityContext());
			lineView.setBackgroundColor(0xFFCCCCCC);
			lineView.setHeight(DisplayUtils.dipToPixels(1));
			
			KMViewLayout.LayoutParams buttonLayoutParams = new KMViewLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,	DisplayUtils
                    .dipToPixels(CUSTOM_BUTTON_HEIGHT));
			// Button n sits at n times the pixel size of 51 dp, which is the button plus its
			// separator. Button 2, for example, starts at 102 dp.
			buttonLayoutParams.topMargin = DisplayUtils.dipToPixels(CUSTOM_BUTTON_HEIGHT + 1) * buttonIndex;

			button.setLayoutParams(buttonLayoutParams);
			multipleButtonView.addView(button);
			
			KMViewLayout.LayoutParams lineLayoutParams = new KMViewLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixels(1));
			// Puts the separator right under its button. For button 2 that is at 152 dp.
			lineLayoutParams.topMargin = buttonLayoutParams.topMargin + DisplayUtils.dipToPixels(CUSTOM_BUTTON_HEIGHT);
			lineView.setLayoutParams(lineLayoutParams);
			multipleButtonView.addView(lineView);
		}
		dialogBuilder.setView(multipleButtonView);
		_activeDialog = dialogBuilder;
		_activeDialog.show();
	}

	/**
	 * Shows a dialog with a message and a confirm button
	 * 
	 * @param callback
	 *            The javascript callback function to call
	 * @param message
	 *            The message of the dialog
	 * @param button
	 *            The name of the button
	 * @param webView
	 *            The WCWebView instance that started this alert
	 */
	public void alert(final String callback, final String title,
			final String message, final String button, final WCWebView webView) {

		_webView = webView;
		_callback = callback;

		AlertDialog dialogBuilder = new AlertDialog.Builder(
				ContextUtils.getInstance().getCurrentActivityContext()).create();
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		// The confirm button uses the NEUTRAL slot, not POSITIVE, in alert, confirm and login
		// alike.
		dialogBuilder.setButton(DialogInterface.BUTTON_NEUTRAL, button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						alertConfirm();
					}
				});

		dialogBuilder.show();
	}

	/**
	 * Shows a dialog to confirm an action
	 * 
	 * @param callback
	 *            The javascript callback function to call
	 * @param message
	 *            The message of the dialog
	 * @param buttonConfirm
	 *            The name of the button
	 * @param buttonDeny
	 *            The name of the button
	 * @param webView
	 *            The WCWebView instance that started this alert
	 */
	public void confirm(final String callback, final String title,
			final String message, final String buttonConfirm,
			final String buttonDeny, final WCWebView webView) {

		_webView = webView;
		_callback = callback;

		AlertDialog dialogBuilder = new AlertDialog.Builder(
				ContextUtils.getInstance().getCurrentActivityContext()).create();
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setButton(DialogInterface.BUTTON_NEUTRAL, buttonConfirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						alertConfirm();
					}
				});
		dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, buttonDeny,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						alertDeny();
					}
				});

		dialogBuilder.show();
	}

	/**
	 * Shows a dialog for the login
	 * 
	 * @param callback
	 *            The javascript callback function to call
	 * @param message
	 *            The message of the dialog
	 * @param buttonConfirm
	 *            The name of the button
	 * @param buttonDeny
	 *            The name of the button
	 * @param webView
	 *            The WCWebView instance that started this alert
	 */
	public void login(final String callback, final String title,
			final String message, final String buttonConfirm,
			final String buttonDeny, final WCWebView webView) {
		_webView = webView;
		_callback = callback;

		final AlertDialog dialogBuilder = new AlertDialog.Builder(
				ContextUtils.getInstance().getCurrentActivityContext()).create();
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);

		LinearLayout linearLayout = new LinearLayout(ContextUtils
				.getInstance().getCurrentActivityContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		final int margin = 10;

		// setPadding takes pixels, so this margin does not scale with screen density.
		linearLayout.setPadding(margin, 0, margin, margin);

        // Username
		TextView usernameTextView = new TextView(ContextUtils.getInstance()
				.getCurrentActivityContext());
		usernameTextView.setText("Gebruiker");
		
		_usernameEditText = new EditText(ContextUtils.getInstance()
				.getCurrentActivityContext());
		_usernameEditText.setMaxLines(1);
		_usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT);

		linearLayout.addView(usernameTextView);
		linearLayout.addView(_usernameEditText);

		// Password
		TextView passwordTextView = new TextView(ContextUtils.getInstance()
				.getCurrentActivityContext());
		passwordTextView.setText("Wachtwoord");
		_passwordEditText = new EditText(ContextUtils.getInstance()
				.getCurrentActivityContext());
		_passwordEditText.setMaxLines(1);
		_passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		linearLayout.addView(passwordTextView);
		linearLayout.addView(_passwordEditText);

		dialogBuilder.setView(linearLayout);
		dialogBuilder.setButton(DialogInterface.BUTTON_NEUTRAL, buttonConfirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						loginConfirm(dialogBuilder);
					}
				});
		dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, buttonDeny,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						loginDeny();
					}
				});

		// The fields exist from this point on. loginConfirm reads them when the button is clicked,
		// not when the dialog is built.
		dialogBuilder.show();

		// Focus the username field and show the keyboard once the dialog is up
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Gives the dialog 200 ms to appear before focus is requested. The finally
					// block still focuses the field if the sleep is interrupted.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Focus and the soft keyboard must be changed on the UI thread, so the work is
					// posted back from this worker thread.
					ContextUtils.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							_usernameEditText.requestFocus();

							InputMethodManager imm = (InputMethodManager) ContextUtils
									.getInstance().getCurrentActivityContext()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							// SHOW_IMPLICIT asks for the keyboard without forcing it, so the
							// system may decline.
							imm.toggleSoftInput(
									InputMethodManager.SHOW_IMPLICIT, 0);

						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Creates a dropdown list for a list of options to select
	 * 
	 * @param callback
	 *            The javascript callback function to call
	 * @param title
	 *            The title of the dialog
	 * @param options
	 *            String array with options
	 * @param activeOption
	 *            The active option that should be highlighted
	 * @param eventOriginX
	 *            X Coordinate where the selector was touched for tablet
	 *            positioning
	 * @param eventOriginY
	 *            Y Coordinate where the selector was touched for tablet
	 *            positioning
	 * @param webView
	 *            The WCWebView instance that started this alert
	 */
	public void selectFromList(final String callback, final String title,
			final List<String> options, final String activeOption, int eventOriginX,
			int eventOriginY, final WCWebView webView) {

		_webView = webView;
		_callback = callback;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				ContextUtils.getInstance().getCurrentActivityContext());
		dialogBuilder.setTitle(title);

		// indexOf gives -1 when activeOption is not in the list or is null, and then no item is
		// checked.
		dialogBuilder.setSingleChoiceItems(options.toArray(new CharSequence[0]),
				options.indexOf(activeOption),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap sends the choice at once and closes the dialog. There is no
						// separate OK step, and cancelling sends nothing.
						String activeOption = options.get(which);
						// Escaped and wrapped in quotes, as in alertText, so the page always gets
						// the option as a string.
						activeOption = StringEscapeUtils.escapeEcmaScript(activeOption);
						_webView.call(_callback, "'" + activeOption + "'");
						dialog.dismiss();
					}
				});

		dialogBuilder.setCancelable(true);
		dialogBuilder.show();
	}

	/**
	 * Shows a date selector
	 * 
	 * @param webView
	 *            The WCWebView instance that started this selector
	 */
	public void selectDate(String callback, WCWebView webView) {
		selectDate(callback, "", webView);
	}

	/**
	 * Shows a date selector
	 */
	public void selectDate(String callback, String dateString,
			WCWebView webView) {

		if (_datePickerDialog == null || !_datePickerDialog.isShowing()) {
			_onlySelectDate = false;
			Date currentDate = new Date();
			if (StringUtils.isNotEmpty(dateString)) {
				try {
					// Only strings in the ISO pattern above are accepted. Anything else falls back
					// to the current date and time.
					currentDate = dateFormatterIso8601.parse(dateString);
				} catch (ParseException pe) {
					currentDate = new Date();
				}
			}

			_webView = webView;
			_callback = callback;
			_startDateTime = Calendar.getInstance();
			_startDateTime.setTime(currentDate);
			int curYear = _startDateTime.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based (January is 0), the same as DatePickerDialog expects, so
			// no adjustment is needed.
			int curMonth = _startDateTime.get(Calendar.MONTH);
			int curDay = _startDateTime.get(Calendar.DAY_OF_MONTH);

			_datePickerDialog = new DatePickerDialog(
					ContextUtils.getInstance().getCurrentActivityContext(),
					this, curYear, curMonth, curDay);
			_datePickerDialog.show();
		}
	}

	/**
	 * Shows a date selector
	 * 
	 * @param webView
	 *            The WCWebView instance that started this selector
	 */
	public void selectDateWithoutTime(String callback, WCWebView webView) {
		selectDateWithoutTime(callback, "", webView);
	}

	/**
	 * Shows a date selector
	 */
	public void selectDateWithoutTime(String callback, String dateString,
			WCWebView webView) {

		if (_datePickerDialog == null || !_datePickerDialog.isShowing()) {
			_onlySelectDate = true;
			Date currentDate = new Date();

			if (StringUtils.isNotEmpty(dateString)) {
				try {
					currentDate = dateFormatterIso8601.parse(dateString);
				} catch (ParseException e) {
					currentDate = new Date();
				}
			}

			_webView = webView;
			_callback = callback;
			_startDateTime = Calendar.getInstance();
			_startDateTime.setTime(currentDate);
			int curYear = _startDateTime.get(Calendar.YEAR);
			int curMonth = _startDateTime.get(Calendar.MONTH);
			int curDay = _startDateTime.get(Calendar.DAY_OF_MONTH);

			_datePickerDialog = new DatePickerDialog(
					ContextUtils.getInstance().getCurrentActivityContext(),
					this, curYear, curMonth, curDay);
			_datePickerDialog.show();
		}
	}

	/**
	 * Fire our javascript complete handler with the login credentials
	 * 
	 * @param dialogBuilder
	 *            the dialog builder with all the infomation
	 */
	private void loginConfirm(AlertDialog dialogBuilder) {
		String username = _usernameEditText.getText().toString();
		String password = _passwordEditText.getText().toString();

		_webView.call(_callback, "'" + StringEscapeUtils.escapeEcmaScript(username) + "'", "'" + StringEscapeUtils.escapeEcmaScript(password) + "'");
	}

	private void loginDeny() {
		// Cancelling sends the text "null" for both fields, not empty strings.
		_webView.call(_callback, "null", "null");
	}

	/**
	 * Fire our javascript complete handler
	 */
	private void alertConfirm() {
		_webView.call(_callback, "true");
	}

	/**
	 * Fire our javascript complete handler with the selected button
	 */
	private void alertText(String buttonText) {
		// Escaping and then adding single quotes turns the title into a JavaScript string literal.
		// A quote inside a title therefore cannot end it.
		_webView.call(_callback, "'" + StringEscapeUtils.escapeEcmaScript(buttonText) + "'");
	}

	/**
	 * Fire our javascript complete handler
	 */
	private void alertDeny() {
		_webView.call(_callback, "false");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// While a time picker is showing, further date callbacks are ignored.
		if (_timePickerDialog == null || !_timePickerDialog.isShowing()) {
			if (_onlySelectDate) {
				_selectedDay = dayOfMonth;
				_selectedMonth = monthOfYear;
				_selectedYear = year;
				{
					// set(y, m, d) changes only the date fields. The hour, minute and second stay
					// those of the moment of selection.
					Calendar selectedDateTime = Calendar.getInstance();
					selectedDateTime.set(_selectedYear, _selectedMonth,
							_selectedDay);
					_webView.call(_callback,
							dateFormatterIso8601.format(selectedDateTime
									.getTime()));
				}
			} else {
				_selectedDay = dayOfMonth;
				_selectedMonth = monthOfYear;
				_selectedYear = year;

				int curHour = _startDateTime.get(Calendar.HOUR_OF_DAY);
				int curMinute = _startDateTime.get(Calendar.MINUTE);

				_timePickerDialog = new TimePickerDialog(ContextUtils
						.getInstance().getCurrentActivityContext(), this,
						curHour, curMinute, false);
				_timePickerDialog.show();
			}
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The seconds come from the current time, because set() here covers only the fields down
		// to the minute.
		Calendar selectedDateTime = Calendar.getInstance();
		selectedDateTime.set(_selectedYear, _selectedMonth, _selectedDay,
				hourOfDay, minute);

		_webView.call(_callback, dateFormatterIso8601.format(selectedDateTime
				.getTime()));
	}

	
	@Override
	public boolean allowMultipleInstances() {
		return true;
	}

}
