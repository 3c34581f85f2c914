package com.quarofen.holco.penny;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView as the host has it: a "javascript:" URL runs a script in the page and leaves the
 * page's URL as it was (Robolectric's own shadow makes it the URL). The scripts are kept, so a test
 * reads what the app called in the page.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	public final List<String> scripts = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loadUrl(url, null);
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (url != null && url.startsWith("javascript:")) {
			scripts.add(url.substring("javascript:".length()));
		} else {
			super.loadUrl(url, additionalHttpHeaders == null ? new java.util.HashMap<String, String>() : additionalHttpHeaders);
		}
	}
}
