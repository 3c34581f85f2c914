package com.quarofen.holco.penny;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The WebView as the host has it: a "javascript:" URL runs a script in the page and leaves the
 * page's URL as it was (Robolectric's own shadow makes it the URL). The scripts are kept, so a test
 * reads what the app called in the page. The page engine's measure of the page's body comes back
 * to WCJavascriptInterface: the view's width, and the height a run gives for the page's URL (else
 * the view's height). It measures and takes its frame as a real WebView does, in the space its parent offers.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	public static final Map<String, Integer> PAGE_HEIGHTS = new HashMap<>();
	private static final Pattern CONTENT_BOUNDS = Pattern.compile("waitForContentBounds\\('([^']*)'");
	public final List<String> scripts = new ArrayList<>();

	@RealObject
	private WebView _webView;

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ReflectionHelpers.callInstanceMethod(View.class, _webView, "setMeasuredDimension",
				ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)), ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, _webView).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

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
			Matcher contentBounds = CONTENT_BOUNDS.matcher(url);
			if (contentBounds.find()) {
				float density = _webView.getResources().getDisplayMetrics().density;
				int width = Math.round(_webView.getWidth() / density);
				Integer height = PAGE_HEIGHTS.get(getUrl());
				Object javascriptInterface = getJavascriptInterface("WCJavascriptInterface");
				try {
					javascriptInterface.getClass().getMethod("waitForContentBounds", String.class, int.class, int.class, int.class)
							.invoke(javascriptInterface, contentBounds.group(1), width, width, height != null ? height : Math.round(_webView.getHeight() / density));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		} else {
			super.loadUrl(url, additionalHttpHeaders == null ? new HashMap<String, String>() : additionalHttpHeaders);
		}
	}
}
