package com.quarofen.webcore.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quarofen.core.qr.QRCodeScanner;
import com.quarofen.core.touch.utils.ApplicationPreferences;
import com.quarofen.holco.penny.PageWebView;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.modules.R;
import com.quarofen.web.bridge.QuarofenNativeBridge;
import com.quarofen.web.webview.WCWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The web modules as a page of the started app calls them through the bridge. */
@RunWith(PennyTestRunner.class)
public class WebModulesTest {
	private PennyActivity activity;
	/**
	 * The page shown after launch; the bridge writes its answers into it as scripts.
	 */
	private WCWebView page;

	@Before
	public void start() throws Exception {
		activity = PennyHost.launch().get();
		PennyHost.finishPages(activity);
		page = PennyHost.currentPage();
		// Drains the scripts run during startup, so the first call() returns only its own answer.
		scripts();
	}

	/** Sends the page's bridge message and returns what the app then called in the page. */
	private String call(String module, String method, Object... args) throws Exception {
		// call("StorageModule", "retrieve", "done", "basket") sends module
		// com.quarofen.webcore.modules.StorageModule, method retrieve and args ["done","basket"].
		JSONObject message = new JSONObject().put("module", "com.quarofen.webcore.modules." + module).put("method", method).put("args", new JSONArray(Arrays.asList(args)));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "knb://" + URLEncoder.encode(message.toString(), "UTF-8"));
		// Answers that come only after a later step, such as a dialog click, are missing here and
		// are read with a later scripts().
		return scripts();
	}

	/** The scripts run in the page since the last look, less the bridge's own finalizeCommunication. */
	private String scripts() {
		PennyHost.idle();
		List<String> scripts = ((PageWebView) Shadow.extract(page)).scripts;
		List<String> calls = new ArrayList<>();
		for (String script : scripts) {
			// finalizeCommunication scripts are left out, so tests can compare answers exactly.
			if (!script.contains("NativeBridge.finalizeCommunication")) {
				calls.add(script);
			}
		}
		// Clearing the shadow's list makes the next look start from nothing.
		scripts.clear();
		// Gives an empty string when nothing answered, which the location test relies on.
		return String.join("; ", calls);
	}

	private static AlertDialog dialog() {
		// This is the latest alert dialog shown anywhere, so a test reads it right after the call
		// that opened it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Registers an activity name.Main in package name with the given filter, so intents for that
	 * action now resolve to an app.
	 */
	private void installApp(String name, IntentFilter filter) throws Exception {
		ComponentName app = new ComponentName(name, name + ".Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		// Activities started from an implicit intent must declare CATEGORY_DEFAULT to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@Test
	public void dialogsAnswerWithTheUsersChoice() throws Exception {
		call("DialogModule", "alert", "done", "Title", "Message", "OK");
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The alert's button answers true.
		assertEquals("eval(done(true))", scripts());

		call("DialogModule", "confirm", "done", "Title", "Sure?", "Yes", "No");
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button of confirm answers false.
		assertEquals("eval(done(false))", scripts());

		// The item with an apostrophe shows that single-quoted answers escape it as \'.
		call("DialogModule", "alertComplex", "done", "Title", "Pick", new JSONArray(Arrays.asList("One", "Ann's")));
		AlertDialog complex = dialog();
		((ViewGroup) shadowOf(complex).getView()).getChildAt(2).performClick();
		assertEquals("eval(done('Ann\\'s'))", scripts());
		// Picking an item also dismisses the dialog.
		assertFalse(complex.isShowing());

		call("DialogModule", "login", "done", "Title", "Log in", "Go", "Stop");
		ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(1)).setText("d'Hondt");
		((EditText) fields.getChildAt(3)).setText("zo'n");
		// Both field values are answered in field order, each escaped.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("eval(done('d\\'Hondt','zo\\'n'))", scripts());

		call("DialogModule", "selectFromList", "done", "Size", new JSONArray(Arrays.asList("S", "M")), "S", 0, 0);
		shadowOf(dialog()).clickOnItem(1);
		// The answer is the clicked item.
		assertEquals("eval(done('M'))", scripts());
		call("DialogModule", "selectFromList", "done", "Quantity", new JSONArray(Arrays.asList("1", "2")), "2", 0, 0);
		shadowOf(dialog()).clickOnItem(0);
		// The answer follows the click, not the preselected "2".
		assertEquals("eval(done('1'))", scripts());

		call("DialogModule", "selectDate", "done");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so 2 is March and the answer reads 2021-03-04.
		date.updateDate(2021, 2, 4);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the time picker that opens after the date is confirmed be shown before it is
		// looked up.
		PennyHost.idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The seconds and the zone offset depend on the run, so a pattern is matched.
		assertTrue(scripts().matches("eval\\(done\\('2021-03-04T10:30:\\d\\d[+-]\\d{4}'\\)\\)"));

		// With a start date given, confirming without change answers that day; the time of day is
		// not fixed.
		call("DialogModule", "selectDateWithoutTime", "done", "2020-05-06T12:00:00+0000");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(scripts().matches("eval\\(done\\('2020-05-06T\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}'\\)\\)"));
	}

	@Test
	public void aDialogModuleKeptByThePageAnswersEveryDialog() throws Exception {
		// The page keeps one DialogModule instance, so every dialog below is served by the same
		// object.
		page.setModule("DialogModule", new DialogModule());
		call("DialogModule", "alertComplex", "first", "Title", "Pick", new JSONArray(Arrays.asList("One")));
		AlertDialog first = dialog();
		call("DialogModule", "alertComplex", "second", "Title", "Pick", new JSONArray(Arrays.asList("Two")));
		AlertDialog second = dialog();
		((ViewGroup) shadowOf(first).getView()).getChildAt(0).performClick();
		assertFalse(first.isShowing());
		// Closing the first dialog leaves the second one open.
		assertTrue(second.isShowing());
		((ViewGroup) shadowOf(second).getView()).getChildAt(0).performClick();
		assertFalse(second.isShowing());
		// The two answers are discarded; only the closing of each dialog is checked.
		scripts();

		call("DialogModule", "selectDateWithoutTime", "day", "2020-05-06T12:00:00+0000");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The same instance alternates date-only and date-and-time pickers, and each answer keeps
		// its own callback and date.
		assertTrue(scripts().matches("eval\\(day\\('2020-05-06T.*'\\)\\)"));
		call("DialogModule", "selectDate", "moment", "2021-03-04T12:00:00+0000");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PennyHost.idle();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(scripts().matches("eval\\(moment\\('2021-03-04T.*'\\)\\)"));
		call("DialogModule", "selectDateWithoutTime", "day", "2022-01-02T12:00:00+0000");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(scripts().matches("eval\\(day\\('2022-01-02T.*'\\)\\)"));
	}

	@Test
	public void deviceTellsTheScreenAndTheDevice() throws Exception {
		// The shadows set the manufacturer, the model and the secure id that the module reads.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone 2");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		assertEquals("eval(done('portrait'))", call("DeviceModule", "getScreenOrientation", "done"));
		// Width and height come as two strings.
		assertEquals("eval(done('320','470'))", call("DeviceModule", "getScreenSize", "done"));
		assertEquals("eval(done('a1b2c3'))", call("DeviceModule", "getDeviceUniqueId", "done"));
		// The id is the given prefix, a hyphen and 36 hex digits or hyphens.
		assertTrue(call("DeviceModule", "generateUniqueId", "done", "cart").matches("eval\\(done\\('cart-[0-9a-f-]{36}'\\)\\)"));
		assertEquals("eval(done('Acme Phone 2'))", call("DeviceModule", "getDeviceModel", "done"));
		// In the pattern, four backslashes match the one literal backslash that escapes the
		// prefix's apostrophe.
		assertTrue(call("DeviceModule", "generateUniqueId", "done", "Ann's").matches("eval\\(done\\('Ann\\\\'s-[0-9a-f-]{36}'\\)\\)"));
		ShadowBuild.setModel("Tab 'S'");
		// Manufacturer and model are joined by a space, and each apostrophe is escaped.
		assertEquals("eval(done('Acme Tab \\'S\\''))", call("DeviceModule", "getDeviceModel", "done"));
		assertEquals("eval(done(false))", call("DeviceModule", "isTabletDevice", "done"));
	}

	@Test
	public void locationSendsTheDevicesFixesUntilStopped() throws Exception {
		call("LocationModule", "startLocationUpdates", "earlier");
		// A second start answers nothing at once; the fix below reaches only "done", so the later
		// callback replaces the earlier one.
		assertEquals("", call("LocationModule", "startLocationUpdates", "done"));
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(4.25);
		shadowOf(locations).simulateLocation(fix);
		// A fix without address data gives an empty address object under placemark.
		assertEquals("eval(done({\"latitude\":52.5,\"longitude\":4.25,\"placemark\":{\"address\":{}}}))", scripts());

		call("LocationModule", "stopLocationUpdates");
		shadowOf(locations).simulateLocation(fix);
		// After stopping, a new fix produces no script.
		assertEquals("", scripts());

		// A wifi-only device, with wifi off, has no mobile network info.
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// With no mobile network info and wifi disconnected, starting answers done() at once, with
		// no arguments.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, false));
		assertEquals("eval(done())", call("LocationModule", "startLocationUpdates", "done"));
	}

	@Test
	public void contactDialsCreatesAndMails() throws Exception {
		IntentFilter dial = new IntentFilter(Intent.ACTION_CALL);
		dial.addDataScheme("tel");
		// Apps that handle tel calls and plain-text sends are installed, so both support checks
		// answer true.
		installApp("dialer.example", dial);
		installApp("mail.example", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
		assertEquals("eval(done(true))", call("ContactModule", "isCallingSupported", "done"));
		assertEquals("eval(done(true))", call("ContactModule", "isMailingSupported", "done"));
		// The app must request CALL_PHONE to place calls directly.
		assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.CALL_PHONE));

		// The number is keyed by its label; item 0 picks it and the positive button confirms the
		// "Call now?" question.
		call("ContactModule", "call", new JSONObject().put("Mobile", 612345678), "Call now?");
		shadowOf(dialog()).clickOnItem(0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PennyHost.idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		// Only the number goes into the tel URI, not its label.
		assertEquals("tel:612345678", started.getDataString());

		call("ContactModule", "mail", new JSONArray(Arrays.asList("ann@mail.example")));
		shadowOf(dialog()).clickOnItem(0);
		// The mail intent comes wrapped in EXTRA_INTENT of the started activity; item 0 picks the
		// address.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", mail.getType());
		assertEquals("ann@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// First and last name are joined into NAME, mobile becomes PHONE and work becomes
		// SECONDARY_PHONE; the integer 612345678 is read back as a string.
		call("ContactModule", "createContact", new JSONObject().put("firstname", "Ann").put("lastname", "Lee").put("mobile", 612345678).put("work", "0201234567").put("email", "ann@mail.example"));
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
		assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("612345678", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("0201234567", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		assertEquals("ann@mail.example", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

		call("ContactModule", "createContact", new JSONObject().put("lastname", "Lee").put("mobile", 612345678));
		insert = shadowOf(activity).getNextStartedActivity();
		// Without a first name, NAME is the last name alone, and absent fields set no extras.
		assertEquals("Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertNull(insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		assertNull(insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
	}

	@Test
	public void qrScansACodeFromTheCamera() throws Exception {
		assertEquals("eval(done(true))", call("QRModule", "isAvailable", "done"));
		call("QRModule", "scanQRCode", "done");
		// The scan request's intent is reused to build the scanner activity, as the system would.
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class, scan).setup().get();

		// The scanner's camera is read through its _camera field to get the preview size.
		Camera camera = ReflectionHelpers.getField(scanner, "_camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode("foto's", BarcodeFormat.QR_CODE, size.width, size.height);
		// The frame is a luma plane of width times height plus half as many chroma bytes; a
		// 640x480 preview gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A value of 128 is neutral chroma, leaving a grey frame until the luma bytes are set.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// A dark module becomes luma 0 and every other pixel 255.
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The scanner's result is delivered to the app's activity under the same request intent.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		// The decoded text comes back with its apostrophe escaped.
		assertEquals("eval(done('foto\\'s'))", scripts());
	}

	@Test
	public void storageKeepsValuesUntilRemoved() throws Exception {
		call("StorageModule", "save", "basket", "auto's wassen");
		assertEquals("eval(done('auto\\'s wassen'))", call("StorageModule", "retrieve", "done", "basket"));
		call("StorageModule", "remove", "basket");
		// A removed key is answered as an empty string, not null.
		assertEquals("eval(done(''))", call("StorageModule", "retrieve", "done", "basket"));
	}

	@Test
	public void appTellsItsVersionAndOpensUrls() throws Exception {
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addDataScheme("https");
		installApp("browser.example", browser);

		assertEquals("eval(done('1.0'))", call("AppModule", "getVersion", "done"));
		// Version and build are those of the test app.
		assertEquals("eval(done('1'))", call("AppModule", "getBuild", "done"));
		// No app handles the nope scheme, so the answer is false and nothing is started.
		assertEquals("eval(done(false))", call("AppModule", "openURL", "nope://x", "done"));
		// The installed browser handles https, so the URL is opened with ACTION_VIEW.
		assertEquals("eval(done(true))", call("AppModule", "openURL", "https://shop.example/deal", "done"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://shop.example/deal", opened.getDataString());
	}

	@Test
	public void audioPlaysTheSoundOnceLoaded() throws Exception {
		call("AudioModule", "playAudioFile", "click.wav");
		// The pool is read through the bridge's active AudioModule.
		SoundPool pool = ReflectionHelpers.getField(QuarofenNativeBridge.getInstance().getActiveModuleOfType(AudioModule.class), "_shortAudioPlayer");
		// The sound is not played at once but only when the pool reports it loaded.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));
		shadowOf(pool).notifyResourceLoaded(R.raw.click, true);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));

		// The next sound plays from the same pool.
		shadowOf(pool).clearPlayed();
		call("AudioModule", "playAudioFile", "click.wav");
		// The module keeps one pool across calls.
		assertSame(pool, ReflectionHelpers.getField(QuarofenNativeBridge.getInstance().getActiveModuleOfType(AudioModule.class), "_shortAudioPlayer"));
		shadowOf(pool).notifyResourceLoaded(R.raw.click, true);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
	}

	@Test
	public void preferencesKeepStringsAndBooleans() throws Exception {
		// An unset string answers null; getters take the key and then the callback, setters the
		// value and then the key.
		assertEquals("eval(done(null))", call("PreferencesModule", "getString", "name", "done"));
		call("PreferencesModule", "setString", "Ann", "name");
		// The value lands in ApplicationPreferences under the given key.
		assertEquals("Ann", ApplicationPreferences.stringForKey("name"));

		call("PreferencesModule", "setBoolean", true, "news");
		assertEquals("eval(done(true))", call("PreferencesModule", "getBoolean", "news", "done"));
		call("PreferencesModule", "setBoolean", JSONObject.NULL, "news");
		// Setting JSON null makes the boolean read back as false.
		assertEquals("eval(done(false))", call("PreferencesModule", "getBoolean", "news", "done"));
	}
}
