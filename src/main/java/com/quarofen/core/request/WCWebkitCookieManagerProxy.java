package com.quarofen.core.request;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Cookie handler for java.net connections that keeps its own store and also copies every cookie
 * it receives into the webkit cookie manager, so web views send the same cookies.
 */
public class WCWebkitCookieManagerProxy extends CookieManager {

	/**
	 * A null store uses the default in-memory store; a null policy accepts only cookies from the
	 * original server.
	 */
	public WCWebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
		super(store, cookiePolicy);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		super.put(uri, responseHeaders);

		// Webkit gets each Set-Cookie or Set-Cookie2 value as sent, whatever the policy decided.
		android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					webkitCookieManager.setCookie(uri.toString(), cookie);
				}
			}
		}
	}

	/**
	 * Empties this handler's own store only; webkit cookies are left in place.
	 */
	public void clearCookies() {
		getCookieStore().removeAll();
	}
}
