/*
 * Stand-in for Google Play services' InstanceID, which is not served on Maven Central; plays the
 * host's part only. A token is made at random the first time it is asked for a sender and scope,
 * kept in this app's shared preferences, and given again on every later call until deleteToken.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static final String PREFERENCES_NAME = "com.google.android.gms.iid.tokens";

	private final SharedPreferences _tokens;

	private InstanceID(Context context) {
		_tokens = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = tokenKey(authorizedEntity, scope);

		synchronized (InstanceID.class) {
			String token = _tokens.getString(key, null);

			if (token == null) {
				token = UUID.randomUUID().toString();
				_tokens.edit().putString(key, token).commit();
			}

			return token;
		}
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		String key = tokenKey(authorizedEntity, scope);

		synchronized (InstanceID.class) {
			_tokens.edit().remove(key).commit();
		}
	}

	/**
	 * Tokens are given only to a named sender, as the real service refuses a request without one.
	 */
	private static String tokenKey(String authorizedEntity, String scope) throws IOException {
		if (TextUtils.isEmpty(authorizedEntity)) {
			throw new IOException("INVALID_SENDER");
		}

		return authorizedEntity + "|" + scope;
	}
}
