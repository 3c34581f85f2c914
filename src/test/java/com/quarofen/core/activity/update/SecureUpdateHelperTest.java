/*
 * Checks the signed update flow end to end against the local test server. The server offers a
 * version, an encryption key and an APK name, and the helper must decide whether to offer it,
 * download it, verify that its signer matches the installed app and hand it to the package
 * installer. A shadow package manager reads v1 JAR signers with the JDK so the signature
 * comparison can run on the host. The private helpers drive the asynchronous steps by idling the
 * host up to 40 times until a request, a dialog or an intent appears.
 */
package com.quarofen.core.activity.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.quarofen.core.R;
import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.security.CertificateHelper;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jdk.security.jarsigner.JarSigner;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.spongycastle.asn1.x500.X500Name;

import retailer.RetailerServer;

@RunWith(PennyTestRunner.class)
@Config(shadows = SecureUpdateHelperTest.ApkSigners.class)
public class SecureUpdateHelperTest {
	/**
	 * The same key is given to the server and to each SecureUpdateHelper. Its 16 ASCII bytes are
	 * also used directly as an AES-128 key in the bare-reply test.
	 */
	private static final String KEY = "penny-update-key";

	/**
	 * Host part: the OS reads an APK's (v1, JAR) signers with native zip code that Robolectric
	 * lacks, so here the JDK's verifying JarFile reads them from the file.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ApkSigners extends ShadowApplicationPackageManager {
		@Implementation
		@Override
		protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
			// GET_SIGNATURES is cleared for the base lookup, which then only supplies the package
			// details. The signatures are added below from the JAR itself.
			PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
			// The second argument true opens the JAR in verifying mode, so entry digests are
			// checked against the signature files as entries are read.
			try (JarFile jar = new JarFile(archiveFilePath, true)) {
				Certificate[] signers = null;
				for (JarEntry entry : Collections.list(jar.entries())) {
					if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
						// The entry must be read to its end before getCertificates returns its
						// signers, so the bytes are read and then discarded.
						IOUtils.toByteArray(jar.getInputStream(entry));
						signers = entry.getCertificates();
						// Files under META-INF are skipped because they hold the signature data
						// itself. Any other entry without signers means the archive counts as
						// unsigned, and the info goes back with no signatures.
						if (signers == null) {
							return info;
						}
					}
				}
				// Signatures are only filled in when the caller asked for them and at least one
				// content entry was signed. The first certificate of the last entry read becomes
				// the one signature.
				if (info != null && signers != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
					info.signatures = new Signature[] { new Signature(signers[0].getEncoded()) };
				}
			} catch (Exception e) {
				// Any read or verification failure, such as a digest mismatch raising a
				// SecurityException, makes the lookup return null instead of package info.
				return null;
			}
			return info;
		}
	}

	@Test
	public void anOlderVersionInstallsTheSignedApkItDownloads() throws Exception {
		Activity activity = Robolectric.buildActivity(KMActivity.class).setup().get();
		RetailerServer server = PennyHost.server();
		// The installed app (version 1) and the APK the server holds are signed with one certificate.
		KeyPair keys = CertificateHelper.generateRSAKeyPair();
		X509Certificate certificate = CertificateHelper.createSelfSignedCertificate(keys, new X500Name("CN=penny"), new X500Name("CN=penny"), 1);
		// The installed package gets the same certificate that signs the served APK, so the
		// signature check on download can match.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { new Signature(certificate.getEncoded()) };
		File apk = new File(server.dataDir(), "app/penny-2.apk");
		try (ZipFile unsigned = new ZipFile("target/resources.ap_"); OutputStream out = new FileOutputStream(apk)) {
			// The unsigned archive at target/resources.ap_ is JAR-signed with the generated key
			// and written into the server's app directory as penny-2.apk.
			new JarSigner.Builder(keys.getPrivate(), CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate))).build().sign(unsigned, out);
		}

		// An offer of version 1 is not newer than the installed version 1, so no dialog may
		// appear.
		server.setUpdate(1, KEY, "penny-2.apk");
		checkForUpdates();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.setUpdate(2, KEY, "penny-2.apk");
		checkForUpdates();
		takeTheOffer();
		Intent install = null;
		// The download and check run asynchronously, so the host is idled up to 40 times until an
		// install intent is started.
		for (int i = 0; i < 40 && install == null; i++) {
			PennyHost.idle();
			install = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer must be byte-for-byte the APK the server served.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// Checked and installed where only the app writes, and readable by the installer
		assertEquals(activity.getCacheDir(), new File(install.getData().getPath()).getParentFile());
		assertTrue(Files.getPosixFilePermissions(new File(install.getData().getPath()).toPath()).contains(PosixFilePermission.OTHERS_READ));

		// An APK without the app's signature is refused.
		Files.copy(new File("target/resources.ap_").toPath(), new File(server.dataDir(), "app/unsigned.apk").toPath());
		// The version is still 2, so the offer appears again and only the signature check can stop
		// the install.
		server.setUpdate(2, KEY, "unsigned.apk");
		checkForUpdates();
		takeTheOffer();
		dialog(activity.getString(R.string.failed_download_title));
		// A refused download must not start the installer.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aReplyOfTrueWithoutAnApkOffersNothing() throws Exception {
		Robolectric.buildActivity(KMActivity.class).setup();
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"));
		// The reply is the 16 bytes "true" followed by twelve spaces, which is exactly one AES
		// block, so NoPadding works. BigInteger(1, ...) keeps the value positive, and %032x prints
		// the 16 encrypted bytes as 32 hex digits with leading zeros kept. The reply decrypts to
		// true but names no APK.
		PennyHost.server().restResources().put("bare-true", String.format("%032x", new BigInteger(1, aes.doFinal("true            ".getBytes()))));
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// Crashes on any thread reach this listener. The list is thread-safe because such crashes
		// can come from a background thread.
		KMApplication.getCurrent().addUncaughtExceptionListener((thread, ex) -> crashes.add(ex));
		checkForUpdates("/services/rest/bare-true");
		// Comparing the list's text, rather than its size, makes any unexpected exception show up
		// in the failure message.
		assertEquals("[]", crashes.toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void checkForUpdates() {
		checkForUpdates("/app/update");
	}

	private static void checkForUpdates(String path) {
		// The request count is taken before the check starts, so earlier requests to the same path
		// cannot end the wait early.
		int asked = PennyHost.server().requests().size();
		new SecureUpdateHelper(PennyHost.server().baseUrl() + path, KEY).checkForUpdates();
		// The loop waits for a GET of exactly this path among the new requests, for at most 40
		// idles.
		for (int i = 0; i < 40 && PennyHost.server().requests().stream().skip(asked).noneMatch(("GET " + path)::equals); i++) {
			PennyHost.idle();
		}
		// One more idle lets the reply be handled after its request was seen.
		PennyHost.idle();
	}

	private static void takeTheOffer() {
		// Waits for the update-available dialog and accepts it with the positive button.
		dialog(RuntimeEnvironment.getApplication().getString(R.string.update_available)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static AlertDialog dialog(String title) {
		// Polls until the latest dialog is showing with this title, and fails the test after 40
		// idles.
		for (int i = 0; i < 40 && !showing(title); i++) {
			PennyHost.idle();
		}
		assertTrue(showing(title));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean showing(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The shadow title is a CharSequence and can be null. String.valueOf turns it into a
		// String that equals can compare, and a missing title never matches.
		return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
	}
}
