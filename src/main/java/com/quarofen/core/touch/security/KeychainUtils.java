/*
 * Puts AESCryptoSecure output into ApplicationPreferences and reads it back, using the fixed seed
 * as the encryption password and the default key type. The deprecated methods use the preference
 * key "password", and the others use a key supplied by the caller. Every method catches and prints
 * any exception, so a failed read gives null.
 */
package com.quarofen.core.touch.security;

import com.quarofen.core.touch.utils.ApplicationPreferences;

/**
 * This class is used to save encrypted password. The password is saved in the application preferences.
 *
 */

public class KeychainUtils
{
	private static final String seed = "SEED_PLACEHOLDER";
	
	@Deprecated
	public static String getPassword()
	{
		String result = null;
		
		try
		{						
			String encryptedPassword = ApplicationPreferences.stringForKey("password");			
			result = AESCryptoSecure.getInstance().decrypt(seed, encryptedPassword);					
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Deprecated
	public static void savePassword(String password)
	{
		try
		{			
			ApplicationPreferences.setStringForKey(AESCryptoSecure.getInstance().encrypt(seed, password),
					"password");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Deprecated
	public static void clearPassword()
	{
		try
		{
			ApplicationPreferences.removePreferenceForKey("password");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static String getPassword(String key)
	{
		String result = null;
		
		try
		{						
			// Gives null when decrypt rejects a blank value or cannot decode the stored string.
			String encryptedPassword = ApplicationPreferences.stringForKey(key);			
			result = AESCryptoSecure.getInstance().decrypt(seed, encryptedPassword);					
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void savePassword(String password, String key)
	{
		try
		{			
			// Each save uses a new IV, so saving the same password twice stores different strings.
			String encryptedPassword = AESCryptoSecure.getInstance().encrypt(seed, password);		
			
			ApplicationPreferences.setStringForKey(encryptedPassword,
					key);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void clearPassword(String key)
	{
		try
		{
			ApplicationPreferences.removePreferenceForKey(key);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
