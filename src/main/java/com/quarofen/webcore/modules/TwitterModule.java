/*
 * Lets a web page share text and an optional image through a native send intent. supportsTwitter
 * always answers the page's callback with "true". showTweetSheet first downloads the image into a
 * local file, then builds an ACTION_SEND intent that is restricted to one app package and carries
 * the text and the file. The page gets no callback from showTweetSheet, whether or not the share
 * starts.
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
import org.apache.commons.lang3.StringUtils;

public class TwitterModule implements WebCoreModule {

    /**
     * The module keeps no fields, so several instances can exist without sharing state.
     */
    @Override
    public boolean allowMultipleInstances() {
        return true;
    }

    public void supportsTwitter(String supportCallback, WCWebView webView) {
        webView.call(supportCallback, "true");
    }

    public void showTweetSheet(String initialText, String url, String imageUrl, WCWebView webView) {

        //In order to share the image we have to get the image and store it
        Uri temporaryImage = null;
        // If the download fails, the stack trace is printed and temporaryImage stays null, so the
        // share still goes ahead with text only.
        if (imageUrl != null) {
            try {
                URL tweetImageUrl = new URL(imageUrl);
                // A random UUID name keeps repeated shares from overwriting each other's files.
                File tempImageFile = new File(ImageUtils.getImagePath(UUID.randomUUID().toString() + ".png", true));
                FileUtils.copyInputStreamToFile(tweetImageUrl.openStream(), tempImageFile);
                temporaryImage = Uri.fromFile(tempImageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        twitterIntent.setType("*/*");
        twitterIntent.setPackage("com.twitter.android");
        // With initialText "Hi" and a url, the text is "Hi" plus a space plus the url. With a null
        // initialText, defaultString gives "" and trim drops the leading space. Without a url,
        // initialText is passed as it is.
        twitterIntent.putExtra(Intent.EXTRA_TEXT, url != null ? StringUtils.trim(StringUtils.defaultString(initialText) + " " + url) : initialText);
        twitterIntent.putExtra(Intent.EXTRA_STREAM, temporaryImage);

        // Checking first avoids the ActivityNotFoundException that startActivity throws when no
        // activity handles the intent; in that case only an error is logged.
        if (ContextUtils.getInstance().isIntentAvailable(twitterIntent)) {
            ContextUtils.getInstance().getCurrentActivityContext().startActivity(twitterIntent);
        } else {
            Log.e(AppUtils.getApplicationName(), "Error Twitter not present");
        }
    }
}
