/*
 * Checks that launching the app registers this device with the server under its Android ID, with a
 * model string built from manufacturer and model and with an operating system block.
 */
package com.quarofen.services.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(PennyTestRunner.class)
public class GatewayServiceClientTest {

	@Test
	public void startRegistersThisDeviceWithModelAndOperatingSystem() throws Exception {
		// A device has an Android ID; Robolectric's has none until one is set.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G991B");
		PennyHost.launch();

		assertTrue(PennyHost.until(() -> PennyHost.server().devices().containsKey("9774d56d682e549c")));
		JsonObject device = PennyHost.server().devices().get("9774d56d682e549c");
		// The lower-case manufacturer set above comes back with its first letter upper-cased, then
		// a space and the model.
		assertEquals("Samsung SM-G991B", device.get("model").getAsString());
		JsonObject os = device.getAsJsonObject("operatingSystem");
		assertEquals("ANDROID", os.get("type").getAsString());
		assertEquals("VANILLA_ICE_CREAM", os.get("name").getAsString());
		// The version is taken from the running Build rather than fixed, so it follows whatever
		// SDK Robolectric emulates.
		assertEquals(Build.VERSION.RELEASE, os.get("version").getAsString());
	}
}
