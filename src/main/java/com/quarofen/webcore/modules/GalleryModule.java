/*
 * Opens a full-screen view of one image when the web layer asks, passing the title and image URL
 * as intent extras; only one instance of the module is allowed.
 */
package com.quarofen.webcore.modules;

import android.content.Intent;

import com.quarofen.core.gallery.GalleryImageViewController;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

/**
 * WebCore Gallery module
 */
public class GalleryModule implements WebCoreModule {

	@Override
	public boolean allowMultipleInstances() {
		return false;
	}

	public void showImage(String title, String imageUrl, final WCWebView webView) {
		Intent galleryViewControllerIntent = new Intent(ContextUtils.getInstance().getApplicationContext(), GalleryImageViewController.class);		
		galleryViewControllerIntent.putExtra("TITLE", title);
		galleryViewControllerIntent.putExtra("IMAGE_URL", imageUrl);
		// Launched from the main activity with request code 128; no reply is sent back to the web
		// view.
		ContextUtils.getInstance().getMainActivity().startActivityForResult(galleryViewControllerIntent, 128);
	}

}
