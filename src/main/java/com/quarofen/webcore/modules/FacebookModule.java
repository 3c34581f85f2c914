/*
 * Shares a URL or an image through the Facebook app with an ACTION_SEND intent aimed at that
 * package. supportsFacebook reports true to the page without checking for the app.
 * showFacebookSheet first copies any image URL into a temporary PNG-named file, logs which inputs
 * will be ignored, then puts the url in as text when there is one and otherwise the image stream.
 * If no activity handles the intent it only logs an error.
 */
package com.quarofen.webcore.modules;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.ImageUtils;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.io.File;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FacebookModule implements WebCoreModule {

    public void supportsFacebook(String supportCallback, WCWebView webView){
        webView.call(supportCallback,"true");
    }

    public void showFacebookSheet(String initialText, String url, String imageUrl, WCWebView webView){

        Uri temporaryImage = null;
        if (imageUrl != null) {
            try {
                URL imageUri = new URL(imageUrl);
                File tempImageFile = new File(ImageUtils.getImagePath(UUID.randomUUID() + ".png", true));
                // The image is fetched synchronously; any failure leaves temporaryImage null and
                // the share goes ahead without an image.
                FileUtils.copyInputStreamToFile(imageUri.openStream(), tempImageFile);
                temporaryImage = Uri.fromFile(tempImageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (initialText != null) {
            Log.e(AppUtils.getApplicationName(), "FacebookSheet text will be ignored");
        }

        if (url != null && imageUrl != null) {
            Log.e(AppUtils.getApplicationName(), "FacebookSheet currently only supports url OR image, not both. The image will be ignored.");
        }

        Intent facebookIntent = new Intent(Intent.ACTION_SEND);
        // With a url the share is the url as text only, and an image is only used when there is no
        // url.
        facebookIntent.setType(url != null ? "text/plain" : "image/*");
        facebookIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        // When there is no url, initialText is still placed in EXTRA_TEXT.
        facebookIntent.putExtra(Intent.EXTRA_TEXT, url != null ? url : initialText);
        facebookIntent.putExtra(Intent.EXTRA_TITLE, "");
        facebookIntent.putExtra(Intent.EXTRA_STREAM, temporaryImage);

        facebookIntent.setPackage("com.facebook.katana");

        // Checking availability first means a missing Facebook app only logs an error instead of
        // startActivity throwing ActivityNotFoundException.
        if(ContextUtils.getInstance().isIntentAvailable(facebookIntent))
        ContextUtils.getInstance().getCurrentActivityContext().startActivity(facebookIntent);
        else
            Log.e(AppUtils.getApplicationName(), "Error Facebook not present");
    }

    @Override
    public boolean allowMultipleInstances() {
        return true;
    }
}
