package com.quarofen.core.touch.utils;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PennyTestRunner.class)
public class DeviceUtilsTest {

	@Test
	public void uniqueIdEndsWithTheAndroidId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");

		String id = new String(android.util.Base64.decode(DeviceUtils.getUniqueDevicePropertiesId(), 0));

		assertTrue(id, id.endsWith("#0123abcd"));
	}
}
