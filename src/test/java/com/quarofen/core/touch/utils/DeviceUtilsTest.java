/*
 * Checks that the Base64 device id from DeviceUtils decodes to text ending in "#" plus the
 * ANDROID_ID put into secure settings. It also checks the DisplayUtils pixel and dip conversions
 * at a fixed screen density.
 */
package com.quarofen.core.touch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(PennyTestRunner.class)
public class DeviceUtilsTest {

	@Test
	public void uniqueIdEndsWithTheAndroidId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");

		String id = new String(android.util.Base64.decode(DeviceUtils.getUniqueDevicePropertiesId(), 0));

		assertTrue(id, id.endsWith("#0123abcd"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void displaySizesConvertBetweenPixelsAndDipAtTheScreensDensity() {
		// xhdpi has density 2, so 10 px is 5 dip and 10 dip is 20 px. Both pairs of conversion
		// methods must agree on this.
		assertEquals(5, DisplayUtils.convertPixelsToDip(10));
		assertEquals(20, DisplayUtils.convertDipToPixels(10));
		assertEquals(20, DisplayUtils.dipToPixels(10));
		assertEquals(5, DisplayUtils.pixelsToDip(10));
	}
}
