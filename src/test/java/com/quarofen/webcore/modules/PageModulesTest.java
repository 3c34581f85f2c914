/*
 * Drives the web modules through the bridge the way a page of the started app would. call builds a
 * JSON message with the module, method and arguments, URL-encodes it into a knb: link and hands it
 * to the page's web view client; it then returns the scripts the app has run in the page. Each
 * test sets up the device with Robolectric shadows (network state, files on external storage,
 * resolvable activities, media info), calls a module, plays the part of the started screen or
 * dialog, and checks the callback script, the started intents or the files. awaitScript and the
 * bounded idle loops cover answers that arrive on another thread.
 */
package com.quarofen.webcore.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quarofen.core.filechooser.KMFileChooser;
import com.quarofen.core.gallery.GalleryImageViewController;
import com.quarofen.core.gallery.GalleryPagerAdapter;
import com.quarofen.core.mediaplayer.KMMediaPlayerActivity;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.holco.penny.PageWebView;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.web.webview.WCWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The web modules as a page of the started app reaches them through the bridge. */
@RunWith(PennyTestRunner.class)
public class PageModulesTest {
	/**
	 * Set before each test by launch, along with _page.
	 */
	private PennyActivity _activity;
	private WCWebView _page;

	/**
	 * Before each test, the app is launched and its pages are finished. The current page is kept
	 * as the target of every bridge call.
	 */
	@Before
	public void launch() throws Exception {
		_activity = PennyHost.launch().get();
		PennyHost.finishPages(_activity);
		_page = PennyHost.currentPage();
	}

	/** Sends the page's bridge message, then answers the scripts the app ran in the page. */
	private List<String> call(String module, String method, Object... args) throws Exception {
		// Example: call("NetworkModule", "hasWifiConnection", "wifi") sends a message with module
		// com.quarofen.webcore.modules.NetworkModule, method hasWifiConnection and args ["wifi"].
		// The answer shows up as eval(wifi(...)) in the page's scripts.
		JSONObject message = new JSONObject().put("module", "com.quarofen.webcore.modules." + module).put("method", method).put("args", new JSONArray(Arrays.asList(args)));
		shadowOf(_page).getWebViewClient().shouldOverrideUrlLoading(_page, "knb://" + URLEncoder.encode(message.toString(), "UTF-8"));
		PennyHost.idle();
		// The list returned is the page shadow's own script list, not a snapshot, so later idles
		// keep adding to it.
		return ((PageWebView) Shadow.extract(_page)).scripts;
	}

	/** Waits for the page to be called with the script, as a request's answer comes on its own thread. */
	private List<String> awaitScript(String script) {
		List<String> scripts = ((PageWebView) Shadow.extract(_page)).scripts;
		// Makes at most 40 idle passes. The list is returned either way, so the caller's contains
		// check fails if the script never came.
		for (int i = 0; i < 40 && !scripts.contains(script); i++) {
			PennyHost.idle();
		}
		return scripts;
	}

	@Test
	public void networkAnswersTheDevicesConnections() throws Exception {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));

		// With wifi connected and mobile disconnected, the wifi and internet checks answer true
		// and the data check answers false.
		assertTrue(call("NetworkModule", "hasWifiConnection", "wifi").contains("eval(wifi(true))"));
		assertTrue(call("NetworkModule", "hasDataConnection", "data").contains("eval(data(false))"));
		assertTrue(call("NetworkModule", "hasInternetConnection", "internet").contains("eval(internet(true))"));

		// A wifi-only device, with wifi off, has no mobile network info.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With mobile info removed and wifi disconnected, the module must still answer false for
		// both data and internet.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		assertTrue(call("NetworkModule", "hasDataConnection", "wifiOnlyData").contains("eval(wifiOnlyData(false))"));
		assertTrue(call("NetworkModule", "hasInternetConnection", "wifiOnlyInternet").contains("eval(wifiOnlyInternet(false))"));
	}

	@Test
	public void fileSystemAnswersAnAppFileAsBase64() throws Exception {
		byte[] setup = Files.readAllBytes(new File("src/main/assets/HTML/setup.html").toPath());

		List<String> scripts = call("FileSystemModule", "getAppFileContent", "setup.html", "content");

		// The answer is the asset's bytes in standard Base64, passed as a single-quoted callback
		// argument; the expected bytes are read straight from the assets folder.
		assertTrue(scripts.contains("eval(content('" + java.util.Base64.getEncoder().encodeToString(setup) + "'))"));
	}

	@Test
	public void uploadSendsTheChosenFileToTheServer() throws Exception {
		File report = new File(Environment.getExternalStorageDirectory(), "report.txt");
		Files.write(report.toPath(), "Omzet week 12".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(Environment.getExternalStorageDirectory(), "photo.jpg").toPath(), new byte[] { 1 });

		// The arguments are the upload path, the allowed extensions (only txt here) and the
		// callback name. So the chooser lists report.txt but not photo.jpg, although both are on
		// external storage.
		call("UploadModule", "requestFileUploadWithAllowedExtensions", "/app/upload", new JSONArray().put("txt"), "uploaded");

		// The user picks the file in the chooser the module started.
		Intent chooserIntent = shadowOf(_activity).getNextStartedActivityForResult().intent;
		KMFileChooser chooser = Robolectric.buildActivity(KMFileChooser.class, chooserIntent).setup().get();
		// The chooser's list is the first child of its content view, and its items are compared as
		// objects against the file names.
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		List<Object> shown = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			shown.add(list.getItemAtPosition(i));
		}
		assertFalse(shown.contains("photo.jpg"));
		// Clicking report.txt ends the chooser, and its result code and intent are handed back to
		// the activity as the answer to the chooser intent.
		list.performItemClick(list, shown.indexOf("report.txt"), 0);
		shadowOf(_activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		assertTrue(awaitScript("eval(uploaded(true))").contains("eval(uploaded(true))"));
		// The last upload the test server recorded must hold one file, under field "file", named
		// report.txt with type text/plain. The bytes the server kept under that file's uid must
		// equal the file on disk.
		JsonObject upload = PennyHost.server().uploads().get(PennyHost.server().uploads().size() - 1);
		JsonObject file = upload.getAsJsonArray("files").get(0).getAsJsonObject();
		assertEquals("file", file.get("field").getAsString());
		assertEquals("report.txt", file.get("filename").getAsString());
		assertEquals("text/plain", file.get("contentType").getAsString());
		assertArrayEquals(Files.readAllBytes(report.toPath()), PennyHost.server().uploadedFiles().get(file.get("uid").getAsString()));
	}

	@Test
	public void uploadOfAFileThatCannotBeReadFails() throws Exception {
		// The upload count is taken first, so the test can show that a file that cannot be read
		// adds no upload.
		int uploads = PennyHost.server().uploads().size();
		call("UploadModule", "requestFileUpload", "/app/upload", "uploaded");
		Intent chooserIntent = shadowOf(_activity).getNextStartedActivityForResult().intent;
		// The chosen file is gone before it is read.
		shadowOf(_activity).receiveResult(chooserIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gone.txt"))));

		assertTrue(awaitScript("eval(uploaded(false))").contains("eval(uploaded(false))"));
		assertEquals(uploads, PennyHost.server().uploads().size());
	}

	@Test
	public void galleryShowsTheImageUnderItsTitle() throws Exception {
		// picture writes a 4x3 PNG. Checking 3 * width == 4 * height (3 * 4 = 4 * 3 = 12 at full
		// size) shows the bitmap kept the 4:3 shape at whatever scale it was loaded.
		File image = picture("receipt.png");

		call("GalleryModule", "showImage", "Kassabon", Uri.fromFile(image).toString());

		Intent shown = shadowOf(_activity).getNextStartedActivityForResult().intent;
		// The gallery layout is the first child of the content view: child 0 is the title text and
		// child 1 the pager, whose first page holds the image.
		LinearLayout layout = (LinearLayout) ((ViewGroup) Robolectric.buildActivity(GalleryImageViewController.class, shown).setup().get().findViewById(android.R.id.content)).getChildAt(0);
		PennyHost.idle();
		assertEquals("Kassabon", ((TextView) layout.getChildAt(0)).getText().toString());
		ImageView page = (ImageView) ((GalleryPagerAdapter) ((ViewPager) layout.getChildAt(1)).getAdapter()).getView(0);
		Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
		assertEquals(3 * bitmap.getWidth(), 4 * bitmap.getHeight());
	}

	@Test
	public void downloadKeepsTheFileAndOpensIt() throws Exception {
		// The copy is expected at <external storage>/<application name>/home.html. The resolve
		// info added below gives the device a viewer for a text/html view intent on that file.
		File copy = new File(Environment.getExternalStorageDirectory(), AppUtils.getApplicationName() + "/home.html");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(copy), "text/html");
		// The device has a viewer for the file.
		shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());

		call("DownloadModule", "downloadAndViewFile", PennyHost.server().appUrl() + "home.html", "home.html");
		// Waits at most 40 idle passes for the viewer intent to be started.
		for (int i = 0; i < 40 && shadowOf(_activity).peekNextStartedActivity() == null; i++) {
			PennyHost.idle();
		}

		// The saved copy must equal the server's stub file byte for byte, and the started intent
		// must view that file as text/html.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/app/home.html").toPath()), Files.readAllBytes(copy.toPath()));
		Intent opened = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(copy), opened.getData());
		assertEquals("text/html", opened.getType());
	}

	@Test
	public void downloadThatFailsKeepsTheOldCopy() throws Exception {
		// An old copy with bytes {7, 7} is written first. After the neutral button of the alert is
		// clicked, the download of a missing file must end with the progress dialog closed and the
		// old bytes unchanged.
		File copy = new File(Environment.getExternalStorageDirectory(), AppUtils.getApplicationName() + "/week.pdf");
		copy.getParentFile().mkdirs();
		Files.write(copy.toPath(), new byte[] { 7, 7 });

		call("DownloadModule", "downloadFile", PennyHost.server().appUrl() + "missing.pdf", "week.pdf");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idles at most 40 times while the progress dialog is still showing.
		for (int i = 0; i < 40 && ShadowProgressDialog.getLatestDialog().isShowing(); i++) {
			PennyHost.idle();
		}

		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertArrayEquals(new byte[] { 7, 7 }, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void uploadFlowsEndWithACallbackSoTheNextCanStart() throws Exception {
		// Each requestUpload flow must end with exactly one picked('','') callback, even when no
		// picture comes back.
		List<String> scripts = call("UploadModule", "requestUpload", "/app/upload", "picked");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// A tap outside the choice doesn't end it.
		choice.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(choice.isShowing());
		// A device without a camera app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Item 0 is picked while no activity can be resolved, and the flow must end with one empty
		// callback.
		shadowOf(choice).clickOnItem(0);
		PennyHost.idle();
		assertEquals(1, Collections.frequency(scripts, "eval(picked('',''))"));

		// Activities resolve again. assertNotSame checks that the second request shows a new
		// choice dialog rather than leaving the old one as the latest.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		call("UploadModule", "requestUpload", "/app/upload", "picked");
		assertNotSame(choice, ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 starts the library picker; its intent is the next one started for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent library = shadowOf(_activity).getNextStartedActivityForResult().intent;
		// The library answers with a picture the device has no file path for.
		shadowOf(_activity).receiveResult(library, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/7")));
		PennyHost.idle();
		// A content URI with no file path also ends the flow with the empty callback, making two
		// in all.
		assertEquals(2, Collections.frequency(scripts, "eval(picked('',''))"));
	}

	@Test
	public void mediaPlayerPlaysAndResumesTheLocation() throws Exception {
		String clip = PennyHost.server().appUrl() + "clip.mp4";
		// The media shadow gives the clip a duration of 60 000 ms and a preparation delay of 0.
		// The create listener collects the shadow of each player made.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		call("MediaPlayerModule", "play", "played", clip);
		Intent play = shadowOf(_activity).getNextStartedActivityForResult().intent;
		// Both play and resume send ACTION 1 and pause sends 2; resume also carries the clip as
		// LOCATION.
		assertEquals(1, play.getIntExtra("ACTION", 0));
		// The device plays the clip.
		KMMediaPlayerActivity player = Robolectric.buildActivity(KMMediaPlayerActivity.class, new Intent(play)).setup().get();
		PennyHost.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(clip), players.get(0).getDataSource());

		call("MediaPlayerModule", "pause");
		assertEquals(2, shadowOf(_activity).getNextStartedActivityForResult().intent.getIntExtra("ACTION", 0));
		call("MediaPlayerModule", "resume");
		Intent resume = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(1, resume.getIntExtra("ACTION", 0));
		assertEquals(clip, resume.getStringExtra("LOCATION"));
		player.finish();
	}

	@Test
	public void mediaPlayerPreviewSlidesWithinThePreviewAndClosesCleanly() throws Exception {
		String clip = PennyHost.server().appUrl() + "clip.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// PREVIEW_START 10 and PREVIEW_END 40 make the slider span (40 - 10) * 1000 = 30 000 ms. A
		// drag to 5000 ms then seeks to 10 s + 5 s = 15 s into the clip.
		Intent preview = new Intent(_activity, KMMediaPlayerActivity.class).putExtra("ACTION", 1).putExtra("LOCATION", clip)
				.putExtra("PREVIEW_START", 10).putExtra("PREVIEW_END", 40);

		KMMediaPlayerActivity player = Robolectric.buildActivity(KMMediaPlayerActivity.class, preview).setup().get();
		PennyHost.idle();
		// The slider is read by reflection from the player activity's private controller.
		SeekBar slider = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "_mediaPlayerController"), "_currentTimeSlider");
		assertEquals(30000, slider.getMax());

		// The user drags the slider 5 s into the preview.
		shadowOf(slider).getOnSeekBarChangeListener().onStartTrackingTouch(slider);
		slider.setProgress(5000);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		ShadowLooper.idleMainLooper();
		assertEquals(15, players.get(0).getCurrentPosition() / 1000);

		// A tick posted just before the screen closes finds no player.
		Thread.sleep(700);
		player.finish();
		PennyHost.idle();
		// After the screen closes, no content observer may remain registered on the system
		// settings URI.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
	}

	@Test
	public void mediaPlayerThatCannotPrepareTakesTheLoadingDialogDown() throws Exception {
		String clip = PennyHost.server().appUrl() + "missing.mp4";
		// The clip's media info has a preparation delay of -1, and the test fires the player's
		// error listener itself. The loading dialog shown on start must then be closed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, -1));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		KMMediaPlayerActivity player = Robolectric.buildActivity(KMMediaPlayerActivity.class,
				new Intent(_activity, KMMediaPlayerActivity.class).putExtra("ACTION", 1).putExtra("LOCATION", clip)).setup().get();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		player.finish();
	}

	@Test
	public void facebookSharesTheImageWithTheFacebookApp() throws Exception {
		installSharer("com.facebook.katana");
		File image = picture("offer.png");

		assertTrue(call("FacebookModule", "supportsFacebook", "supported").contains("eval(supported(true))"));
		call("FacebookModule", "showFacebookSheet", "Aanbieding", null, Uri.fromFile(image).toString());

		Intent share = shadowOf(_activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals("image/*", share.getType());
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));

		call("FacebookModule", "showFacebookSheet", "Aanbieding", "https://shop.example/deal", null);
		Intent link = shadowOf(_activity).getNextStartedActivity();
		assertEquals("text/plain", link.getType());
		assertEquals("https://shop.example/deal", link.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void twitterSharesTheTextLinkAndImageWithTheTwitterApp() throws Exception {
		installSharer("com.twitter.android");
		File image = picture("offer.png");

		assertTrue(call("TwitterModule", "supportsTwitter", "supported").contains("eval(supported(true))"));
		call("TwitterModule", "showTweetSheet", "Aanbieding", "https://shop.example/deal", Uri.fromFile(image).toString());

		Intent tweet = shadowOf(_activity).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		// The message and the link are joined by one space into EXTRA_TEXT, and the image goes
		// along as the stream, with the same bytes as the picture.
		assertEquals("Aanbieding https://shop.example/deal", tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
	}

	/** A 4x3 PNG made for the run. */
	private static File picture(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// An all-black 4x3 RGB image written as PNG; its size gives the gallery test its 4:3
		// check.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** The device: an app of this package that takes ACTION_SEND. */
	private void installSharer(String packageName) throws Exception {
		// The component is named <package>.Share. Its filter matches ACTION_SEND for any MIME type
		// and carries the DEFAULT category, which activities need in order to receive implicit
		// intents.
		ComponentName share = new ComponentName(packageName, packageName + ".Share");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "*/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(_activity.getPackageManager()).addActivityIfNotPresent(share);
		shadowOf(_activity.getPackageManager()).addIntentFilterForActivity(share, filter);
	}
}
