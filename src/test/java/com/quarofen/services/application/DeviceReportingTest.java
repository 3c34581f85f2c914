/*
 * Runs device reporting end to end against the test server from PennyHost. @Config swaps in
 * ReportingPenny as the application, whose settings point at that server with a random API key.
 * The first test packs a self-signed certificate and its private key as APK assets and registers
 * both with the server. It then drives activity lifecycles, an uncaught exception and an alarm,
 * each time polling the server's recorded reports with until. The second test checks that
 * ApiClient reports an error for a blank key.
 */
package com.quarofen.services.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.security.CertificateHelper;
import com.quarofen.core.touch.utils.ObjectStorage;
import com.quarofen.holco.penny.Penny;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.quarofen.services.api.ApiClient;
import com.quarofen.services.drs.DeviceReportingServiceClientSettings;
import com.quarofen.services.drs.model.AppAction;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.spongycastle.asn1.x500.X500Name;

@RunWith(PennyTestRunner.class)
@Config(application = DeviceReportingTest.ReportingPenny.class)
public class DeviceReportingTest {
	/**
	 * A fresh key for each class load; the server accepts it only after addApiKey in the test.
	 */
	static final String API_KEY = "drs-" + UUID.randomUUID();

	/** A caller's app: Penny with device reporting settings. */
	public static class ReportingPenny extends Penny {
		@Override
		public DeviceReportingServiceClientSettings getDeviceReportingServiceClientSettings() {
			DeviceReportingServiceClientSettings settings = new DeviceReportingServiceClientSettings(PennyHost.server().apiUrl());
			settings.setApiKey(API_KEY);
			return settings;
		}
	}

	@Test
	public void reportsReachTheServerWithAnAccessToken() throws Exception {
		// The caller's app carries its certificate and key as assets (Robolectric reads assets from an
		// APK, so they come as one, added as the OS adds an APK's assets); the server trusts the certificate.
		KeyPair keys = CertificateHelper.generateRSAKeyPair();
		// The DER certificate, MIME base64 encoded between PEM markers; the same string goes to
		// the server's trustCertificate, so client and server hold the same certificate.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(CertificateHelper.createSelfSignedCertificate(keys, new X500Name("CN=drs"), new X500Name("CN=drs"), 1).getEncoded()) + "\n-----END CERTIFICATE-----\n";
		File pack = File.createTempFile("assets", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			// Entries under assets/ become readable as assets by these names once the zip is added
			// as an asset path; they are the names ApiClient is given in the second test.
			zip.putNextEntry(new ZipEntry("assets/device-reporting-service.crt.pem"));
			zip.write(pem.getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("assets/device-reporting-service.key.der"));
			zip.write(keys.getPrivate().getEncoded());
		}
		ReportingPenny app = (ReportingPenny) RuntimeEnvironment.getApplication();
		// addAssetPath is a hidden AssetManager method, so it is reached by reflection.
		ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath", ClassParameter.from(String.class, pack.getPath()));
		PennyHost.server().addApiKey(API_KEY);
		PennyHost.server().trustCertificate(pem);

		// Requests run through the main activity, so the caller enables reporting once it has one.
		Robolectric.buildActivity(KMActivity.class).setup();
		// An action stored before reporting is enabled must still be sent once it is.
		ObjectStorage.saveObject(pending("left-by-an-earlier-run"));
		app.enableDeviceReporting();
		until(() -> sent("report/action", "left-by-an-earlier-run") && sent("register", app.getPackageName()));

		// A second activity set up and paused raises the register count to 2 and must yield
		// exactly one startup and one close report.
		Robolectric.buildActivity(KMActivity.class).setup().pause();
		until(() -> count("register") == 2 && count("report/startup") == 1 && count("report/close") == 1);

		Thread thread = new Thread(() -> {
			throw new IllegalStateException("reported-crash");
		});
		thread.start();
		// join returns once the thread has died of its uncaught exception, whose message must then
		// show up in a report/exception entry.
		thread.join();
		until(() -> sent("report/exception", "reported-crash"));

		ObjectStorage.saveObject(pending("waiting-for-the-day"));
		// Fires the next alarm the shadow AlarmManager holds by sending its PendingIntent; that
		// run must send the action saved just before.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		until(() -> sent("report/action", "waiting-for-the-day"));
		// Each post logs its access token out once answered.
		until(() -> PennyHost.server().accessTokens().isEmpty());
	}

	@Test
	public void aBlankApiKeyIsAnsweredWithAnError() {
		AtomicReference<Exception> error = new AtomicReference<>();
		// A key of one space. The assertion follows with no idling, so the callback must have run
		// with an error before requestAccessToken returns.
		new ApiClient(PennyHost.server().apiUrl(), "device-reporting-service.crt.pem", "device-reporting-service.key.der").requestAccessToken(" ", (token, e) -> error.set(e));
		assertNotNull(error.get());
	}

	/**
	 * Action and id both hold the text, so sent finds it whichever field the report carries.
	 */
	private static AppAction pending(String action) {
		AppAction appAction = new AppAction();
		appAction.setAction(action);
		appAction.setActionId(action);
		return appAction;
	}

	private static List<JsonObject> reports(String kind) {
		// A kind with no reports yet gives an empty list, so count is 0 and sent is false.
		return PennyHost.server().drsReports().getOrDefault(kind, Collections.emptyList());
	}

	private static int count(String kind) {
		return reports(kind).size();
	}

	private static boolean sent(String kind, String text) {
		// Matches the text anywhere in the list's string form, in any field of any report of that
		// kind.
		return reports(kind).toString().contains(text);
	}

	private static void until(BooleanSupplier condition) {
		// Up to 40 idle rounds, stopping as soon as the condition holds; the final assertion
		// checks it once more.
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			PennyHost.idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
