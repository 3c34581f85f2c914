/*
 * Checks that RemoteApkInstaller downloads a file from the test server, stores it in the app's
 * cache directory readable by others, and starts an ACTION_VIEW intent with the APK MIME type. It
 * also checks that the result callback reports true once the installer was started and false when
 * no activity can take the intent.
 */
package com.quarofen.core.apk.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quarofen.core.activity.KMActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PennyTestRunner.class)
public class RemoteApkInstallerTest {

	@Test
	public void downloadsTheApkAndStartsTheInstaller() throws Exception {
		Activity activity = Robolectric.buildActivity(KMActivity.class).setup().get();
		byte[] apk = "the bytes of an APK".getBytes("UTF-8");
		// The content does not need to be a real APK, because only the download and hand-over are
		// checked.
		Files.write(new File(PennyHost.server().dataDir(), "app/tool.apk").toPath(), apk);

		List<Boolean> started = new CopyOnWriteArrayList<>();
		RemoteApkInstaller.startApkInstallation(PennyHost.server().appUrl() + "tool.apk", (result, error) -> started.add(result));
		// The callback comes asynchronously, so the host is idled up to 40 times until a result
		// arrives.
		for (int i = 0; i < 40 && started.isEmpty(); i++) {
			PennyHost.idle();
		}
		assertEquals("[true]", started.toString());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// Kept where only the app writes, and readable by the installer
		assertEquals(activity.getCacheDir(), new File(install.getData().getPath()).getParentFile());
		assertTrue(Files.getPosixFilePermissions(new File(install.getData().getPath()).toPath()).contains(PosixFilePermission.OTHERS_READ));

		// Without an installer to start, no start is reported.
		shadowOf(activity.getApplication()).checkActivities(true);
		RemoteApkInstaller.startApkInstallation(PennyHost.server().appUrl() + "tool.apk", (result, error) -> started.add(result));
		// The wait ends only after a second result is added to the same list.
		PennyHost.until(() -> started.size() > 1);
		// The first download still reports true, and the second one reports false because the
		// installer could not be started.
		assertEquals("[true, false]", started.toString());
	}
}
