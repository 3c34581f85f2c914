/*
 * Exercises the main screen's background. After launch the app checks the server for a background,
 * records the check time under CHECK, shows a served image on the root layout and saves it in the
 * cache. Tests add a green PNG to the server's data, age the check and the cache with
 * anHourPasses, relaunch, and sample the background's centre pixel with shown. downloads counts
 * the server's image requests to prove a cached image is reused. Files added to the server's data
 * are deleted afterwards because the server stays up for the whole JVM.
 */
package com.quarofen.holco.penny.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.quarofen.core.touch.utils.SharedPreferencesUtility;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyBuilderSettings;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.holco.penny.utils.PennyUtility;
import com.quarofen.holco.pennycore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(PennyTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PennyBaseActivityTest {
	/**
	 * Centre pixel of the background when the server offers none.
	 */
	private static final int DEFAULT = 0xff3a6ea5;
	/**
	 * Colour of the image the tests add to the server.
	 */
	private static final int SERVERS = 0xff00ff00;
	/**
	 * Preference key holding the time of the latest background check.
	 */
	private static final String CHECK = "LATEST_BACKGROUND_CHECK";

	@Test
	public void theServersBackgroundShowsOnceAddedAndIsDownloadedOnce() throws Exception {
		PennyActivity first = PennyHost.launch().get();
		// Waits for the first check to be recorded, then idles so its result is applied before the
		// pixel is read.
		assertTrue(PennyHost.until(() -> SharedPreferencesUtility.getLong(CHECK) > 0));
		PennyHost.idle();
		assertEquals(DEFAULT, shown(first));

		File image = addBackground();
		try {
			// Ages the check and the cache so the next launch checks again and finds the new
			// image.
			anHourPasses();
			PennyActivity second = PennyHost.launch().get();
			assertTrue(PennyHost.until(() -> shown(second) == SERVERS));

			// With the image shown, a later check must not fetch it again, so the count of image
			// requests has to stay the same.
			long downloads = downloads();
			long aged = anHourPasses();
			PennyHost.launch();
			// A check time newer than the aged one proves the third launch did check.
			assertTrue(PennyHost.until(() -> SharedPreferencesUtility.getLong(CHECK) > aged));
			PennyHost.idle();
			assertEquals(downloads, downloads());
		} finally {
			image.delete();
		}
	}

	@Test
	public void aRestartWithoutTheSavedImageDownloadsItAgain() throws Exception {
		File image = addBackground();
		try {
			PennyHost.launch();
			File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "PENNYAPP_BACKGROUND");
			assertTrue(PennyHost.until(saved::exists));

			// The system clears the saved image from the cache, and the process starts anew.
			saved.delete();
			// Clearing PennyUtility's singleton drops whatever it held in memory, so with the
			// cache copy deleted, the green background must come from a new download.
			Field instance = PennyUtility.class.getDeclaredField("_instance");
			instance.setAccessible(true);
			instance.set(null, null);
			anHourPasses();
			PennyActivity restarted = PennyHost.launch().get();
			assertTrue(PennyHost.until(() -> shown(restarted) == SERVERS));
		} finally {
			image.delete();
		}
	}

	@Test
	public void aFailedCheckIsRecorded() throws Exception {
		// No answer, and an answer that is no background.
		File page = new File(PennyHost.server().dataDir(), "site/pennyapp/background/latest.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "no background".getBytes("UTF-8"));
		try {
			// The first URL points at nothing the server has, and the second serves the text
			// written above; either way the check time must be recorded.
			for (String api : Arrays.asList(PennyHost.server().apiUrl() + "missing/", PennyHost.server().siteUrl())) {
				// Resetting to 0 makes each pass prove its own record.
				SharedPreferencesUtility.saveLong(CHECK, 0);
				PennyBuildManager.getDefaultManager().setPennyApiUrl(api);
				PennyHost.launch();
				assertTrue(PennyHost.until(() -> SharedPreferencesUtility.getLong(CHECK) > 0));
			}
		} finally {
			page.delete();
			// Restores the API URL so later tests in the same JVM reach the server.
			PennyBuildManager.getDefaultManager().setPennyApiUrl(PennyBuilderSettings.PENNY_API_URL);
		}
	}

	@Test
	public void aRecreatedScreenEndsTheOldHourlyCheck() throws Exception {
		ActivityController<PennyActivity> app = PennyHost.launch();
		// The timer is read from the first instance before recreation replaces the activity.
		Timer hourly = ReflectionHelpers.getField(app.get(), "_checkForBackgroundTimer");
		app.recreate();
		// A cancelled timer takes no more tasks.
		assertThrows(IllegalStateException.class, () -> hourly.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	private static int shown(Activity activity) {
		Bitmap screen = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// Draws only the root layout's background into a 10x10 bitmap and returns the middle
		// pixel.
		activity.findViewById(R.id.rootLayout).getBackground().draw(new Canvas(screen));
		return screen.getPixel(5, 5);
	}

	private static File addBackground() throws Exception {
		File image = new File(PennyHost.server().dataDir(), "backgrounds/green.png");
		image.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(SERVERS);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return image;
	}

	/** The stored check and the app's cached answers become an hour old; answers the check time. */
	private static long anHourPasses() {
		// One hour plus one millisecond back, so the age is strictly over an hour.
		long hourAgo = Calendar.getInstance().getTimeInMillis() - 3600001;
		SharedPreferencesUtility.saveLong(CHECK, hourAgo);
		// Cache files get the same age, so the app's cached answers count as an hour old too.
		for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
			file.setLastModified(hourAgo);
		}
		return hourAgo;
	}

	private static long downloads() {
		// Counts the requests in the server's log for the adjusted background image.
		return PennyHost.server().requests().stream().filter(r -> r.startsWith("GET /appcms/image/adjust/background/")).count();
	}
}
