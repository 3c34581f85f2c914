/*
 * Answers web-page requests for the app's version name and build code, and opens URLs in another
 * app. Each result goes back through webView.call with the callback name. String results are
 * wrapped in single quotes so the script receives them as string literals, while booleans are
 * passed bare.
 */
package com.quarofen.webcore.modules;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.util.List;

public class AppModule implements WebCoreModule {

	public void getVersion(String callback, WCWebView webView) {
		String version = AppUtils.getApplicationVersionName();
		webView.call(callback, "'" + version + "'");
	}
	
	public void getBuild(String callback, WCWebView webView) {
		// The integer version code is turned into quoted text, so for code 42 the callback
		// receives '42' as a string, not a number.
		String build = String.valueOf(AppUtils.getApplicationVersionCode());
		webView.call(callback, "'" + build + "'");
	}
	
	public void openURL(String url, String callback, WCWebView webView) {
		// Check if somebody has registered to the type of URL
		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> urlAppsList = ContextUtils.getInstance().getCurrentActivity().getPackageManager().queryIntentActivities(appIntent, 0);
		
		// If no activity can handle the URL, the callback gets false and nothing is launched.
		// Otherwise true is reported before the activity starts.
		if (urlAppsList.size() <= 0) {
			webView.call(callback, "false");
		} else {
			webView.call(callback, "true");
			
			ContextUtils.getInstance().getMainActivity().startActivity(appIntent);
		}
	}
	
	@Override
	public boolean allowMultipleInstances() {
		return true;
	}

}
