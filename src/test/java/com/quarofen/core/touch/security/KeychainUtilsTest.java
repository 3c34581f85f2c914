/*
 * Checks that KeychainUtils reads back a saved password, does not keep it as plain text in
 * ApplicationPreferences under the same key, and returns null once it is cleared. It then checks
 * that AESCryptoSecure decrypts text with the password and type it was encrypted with, and gives
 * back something else under another password.
 */
package com.quarofen.core.touch.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.quarofen.core.touch.utils.ApplicationPreferences;
import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class KeychainUtilsTest {

	@Test
	public void savedPasswordReadsBackAndTextDecrypts() {
		KeychainUtils.savePassword("secret", "login");
		assertEquals("secret", KeychainUtils.getPassword("login"));
		assertNotEquals("secret", ApplicationPreferences.stringForKey("login"));
		KeychainUtils.clearPassword("login");
		assertNull(KeychainUtils.getPassword("login"));

		String encrypted = AESCryptoSecure.getInstance().encrypt("password", "text", "type");
		assertEquals("text", AESCryptoSecure.getInstance().decrypt("password", encrypted, "type"));
		assertNotEquals("text", AESCryptoSecure.getInstance().decrypt("other", encrypted, "type"));
	}
}
