/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived from a password with
 * PBKDF2, and offers hex helpers. Each key type owns one random salt, stored as Base64 in
 * ApplicationPreferences under the key-type name. encrypt creates that salt on first use while
 * decrypt only reads it, so decrypting under a key type that has never encrypted yields null.
 * Derived keys are cached per password and key type behind a shared lock. Ciphertext is the Base64
 * IV and the Base64 cipher bytes joined by ']', and failures in the cipher step return null
 * instead of throwing.
 */
package com.quarofen.core.touch.security;

import com.quarofen.core.touch.utils.ApplicationPreferences;
import com.quarofen.core.touch.utils.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class AESCryptoSecure
{
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String DELIMITER = "]";
	private static final String HEX = "0123456789ABCDEF";
	private static final String DEFAULT_TYPE = "DEFAULT_TYPE";
	
	/**
	 * Changing the key length, iteration count or derivation algorithm changes every derived key,
	 * so existing ciphertexts would no longer decrypt.
	 */
	private static final int KEY_LENGTH = 256;
	private static final int ITERATION_COUNT = 5000;

	private static final String PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final int PKCS5_SALT_LENGTH = 8;
	
	/**
	 * Guards _keyCache and the read-or-create of a key type's salt, so two threads cannot each
	 * create a different salt for the same key type.
	 */
	private static final Object KEY_CACHE_ACCESS = new Object();
	private static AESCryptoSecure _instance = null;
	
	/**
	 * Derived keys, looked up by password followed by key type, so repeat calls skip the PBKDF2
	 * run.
	 */
	private HashMap<String, SecretKey> _keyCache = new HashMap<String, SecretKey>();
	
	public static AESCryptoSecure getInstance()
	{
		if(_instance == null)
		{
			_instance = new AESCryptoSecure();
		}
		
		return _instance;
	}
	
	public String encrypt(String password, String plaintext)
	{
		return encrypt(password, plaintext, DEFAULT_TYPE);
	}
	
	public String encrypt(String password, String plaintext, String keyType)
	{	
		// Null, empty or whitespace-only input returns null without touching the cache or
		// preferences.
		if(StringUtils.isBlank(plaintext) || StringUtils.isBlank(keyType) || StringUtils.isBlank(password))
		{
			return null;
		}
		
		String key = password+keyType;
		SecretKey secret;
		
		synchronized(KEY_CACHE_ACCESS)
		{
			if(_keyCache.containsKey(key))
			{
				secret = _keyCache.get(key);
			}
			else
			{
				if(ApplicationPreferences.hasPreferenceForKey(keyType))
				{
					String base64salt = ApplicationPreferences.stringForKey(keyType);
					secret = deriveKeyPbkdf2(fromBase64(base64salt), password);
					_keyCache.put(key, secret);
				}
				else
				{
					byte[] salt;
					salt = generateSalt();
					// The salt is saved before use because later encrypt and decrypt calls can
					// re-derive the same key only from this stored value.
					ApplicationPreferences.setStringForKey(toBase64(salt), keyType);
					
					secret = deriveKeyPbkdf2(salt, password);
					_keyCache.put(key, secret);
				}	
			}
		}
		
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			// A fresh random IV (16 bytes for AES) per call makes equal plaintexts give different
			// outputs; it travels in the clear in front of the cipher text.
			byte[] iv = generateIv(cipher.getBlockSize());
			IvParameterSpec ivParams = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secret, ivParams);
			byte[] cipherText = cipher.doFinal(plaintext.getBytes("UTF-8"));
			
			// For example, a 16-byte IV gives 24 Base64 characters, then ']', then the cipher
			// bytes; ']' is not in the Base64 alphabet, so decrypt can split on it.
			return String.format("%s%s%s", toBase64(iv), DELIMITER, toBase64(cipherText));			
		}
		catch(Exception e)
		{
			
		}
		
		return null;
	}
	
	public String decrypt(String password, String ciphertext)
	{
		return decrypt(password, ciphertext, DEFAULT_TYPE);
	}
	
	public String decrypt(String password, String ciphertext, String keyType)
	{
		if(StringUtils.isBlank(ciphertext) || StringUtils.isBlank(keyType) || StringUtils.isBlank(password))
		{
			return null;
		}
		
		String key = password+keyType;
		// Stays null when no salt is stored for the key type; cipher.init then fails and the catch
		// returns null.
		SecretKey secret = null;
		
		synchronized(KEY_CACHE_ACCESS)
		{
			if(_keyCache.containsKey(key))
			{
				secret = _keyCache.get(key);
			}
			else
			{
				if(ApplicationPreferences.hasPreferenceForKey(keyType))
				{
					String base64salt = ApplicationPreferences.stringForKey(keyType);
					secret = deriveKeyPbkdf2(fromBase64(base64salt), password);
					_keyCache.put(key, secret);
				}
			}
		}
		
		try
		{
			// A lone ']' is a literal in the regex; input without it leaves one field, so reading
			// fields[1] throws into the catch, as does a padding error from a wrong key, giving
			// null.
			String[] fields = ciphertext.split(DELIMITER);
			byte[] iv = fromBase64(fields[0]);
			byte[] cipherBytes = fromBase64(fields[1]);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			IvParameterSpec ivParams = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, secret, ivParams);
			
			byte[] plaintext = cipher.doFinal(cipherBytes);
			
			return new String(plaintext, "UTF-8");
		}
		catch(Exception e)
		{
			
		}
		
		return null;
	}
	
	/**
	 * Runs PBKDF2 with the constants above and wraps the raw bytes as an AES key; a
	 * GeneralSecurityException becomes a RuntimeException, which reaches the caller of encrypt or
	 * decrypt because derivation runs outside their try.
	 */
	private SecretKey deriveKeyPbkdf2(byte[] salt, String password)
	{
		try
		{
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBKDF2_DERIVATION_ALGORITHM);
			
			byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
			
			return new SecretKeySpec(keyBytes, "AES");
		}
		catch(GeneralSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private String toBase64(byte[] bytes)
	{
		return Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
	
	private byte[] fromBase64(String base64)
	{
		return Base64.decode(base64, android.util.Base64.NO_WRAP);
	}
	
	private byte[] generateIv(int length)
	{
		byte[] bytes = new byte[length];
		
		SecureRandom random = new SecureRandom();
		random.nextBytes(bytes);
		
		return bytes;
	}
	
	private byte[] generateSalt()
	{
		byte[] bytes = new byte[PKCS5_SALT_LENGTH];
		
		SecureRandom random = new SecureRandom();
		random.nextBytes(bytes);
		
		return bytes;
	}
	
	public String fromHex(final String hex) 
	{
		// Decodes the bytes with the platform default charset.
		return new String(toByte(hex));
	}
	
	/**
	 * Parses each pair of hex digits into one byte: an odd trailing digit is ignored, and a
	 * non-hex pair throws NumberFormatException. For example, FF parses to 255 and is stored as
	 * byte -1.
	 */
	public byte[] toByte(final String hexString) 
	{
		final int len = hexString.length()/2;
		final byte[] result = new byte[len];
		
		for (int i = 0; i < len; i++)
		{
			result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
		}
		
		return result;
	}
	
	public String toHex(byte[] buf) 
	{
		if (buf == null)
		{
			// Null input yields an empty string.
			return "";
		}
		
		final StringBuffer result = new StringBuffer(2*buf.length);
		
		for (int i = 0; i < buf.length; i++)
		{
			appendHex(result, buf[i]);
		}
		
		return result.toString();
	}
	
	private void appendHex(final StringBuffer sb, final byte b)
	{
		// Masking after the shift drops sign extension: byte -1 shifted right is still -1, and &
		// 0x0f turns it into 15, so the output is FF.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
}
