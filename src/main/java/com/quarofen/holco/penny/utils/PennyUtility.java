/*
 * Holds the app's single background bitmap, swaps it when a new one arrives, and announces each
 * swap through the notification center under one key. The instance is built once under a lock. It
 * starts from a bitmap cached at display size or, failing that, the bundled default. A new
 * background is staged with updateBackground and applied only when updateBlurBackground follows,
 * which saves it to the cache and then notifies. Static helpers build image URLs on the CMS base,
 * fetch the latest background description, and hide the soft keyboard.
 */
package com.quarofen.holco.penny.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.inputmethod.InputMethodManager;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.touch.utils.BitmapUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.utils.FileCacheUtils;
import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.holco.penny.service.PennyServiceClient;
import com.quarofen.holco.penny.service.model.Background;
import com.quarofen.holco.pennycore.R;

public class PennyUtility {
    private static final String PENNYAPP_BACKGROUND_SWITCH = "PENNYAPP_BACKGROUND_SWITCH";
    private static final String PENNY_BACKGROUND_CACHE = "PENNY_BACKGROUND_CACHE";
    private static final String PENNYAPP_BACKGROUND = "PENNYAPP_BACKGROUND";

    public static String getBackgroundImageUrl(String pictureId, boolean blur) {
        return getImageUrl(pictureId, "background", blur);
    }

    /**
     * No separator is added after the CMS base. Example: type "background", pictureId "42" and
     * blur true give the base followed by image/adjust/background/42?blur=true.
     */
    public static String getImageUrl(String pictureId, String type, boolean blur) {
        String imageUrl = PennyBuildManager.getDefaultManager().getPennyAppCmsUrl() + "image/adjust/"
                + type + "/" + pictureId;

        if (blur) imageUrl = imageUrl + "?blur=true";
        return imageUrl;
    }

    private static Object _instanceLock = new Object();
    private static PennyUtility _instance;

    public static PennyUtility getDefaultUtility() {

        // The lock ensures that concurrent first calls build only one instance.
        synchronized (_instanceLock) {
            if (_instance == null)
                _instance = new PennyUtility();
        }

        return _instance;
    }

    @SuppressWarnings("deprecation")
    private PennyUtility() {
        // Construction loads a bitmap, so the first getDefaultUtility call does cache or resource
        // I/O on the calling thread.
        initializeBackgrounds();
    }

    @SuppressWarnings("deprecation")
    private void initializeBackgrounds() {

        // background
        Bitmap bg = BitmapUtils.loadBitmapFromCache(PENNYAPP_BACKGROUND, DisplayUtils.getDisplayWidth(),
                DisplayUtils.getDisplayHeight());
        if (bg != null) {
            _background = bg;
        } else {
            // With no cached bitmap, the PENNY_BACKGROUND_CACHE file is deleted before falling
            // back to the bundled default, so the next check downloads the background again.
            FileCacheUtils.getCacheFile(PENNY_BACKGROUND_CACHE).delete();
            // This uses the current activity's resources, so an activity must exist when the
            // instance is first built.
            _background = BitmapFactory.decodeResource(ContextUtils.getInstance().getCurrentActivity().getResources(),
                R.drawable.default_background);
        }
    }

    @SuppressWarnings("deprecation")
    public void switchToDefaultBackground() {
        _background = BitmapFactory.decodeResource(ContextUtils.getInstance().getCurrentActivity().getResources(),
            R.drawable.default_background);
        // The default is not written to the cache, so a later start still loads any background
        // saved by a previous commit.
        SimpleNotificationCenter.getInstance().notify(PENNYAPP_BACKGROUND_SWITCH);
    }

    /**
     * Passes the service client's result and error unchanged to the caller's handler, on whatever
     * thread the client calls back on.
     */
    public static void getLatestBackground(final CompletionHandler<Background> onReceiveLatestBackground) {
        new PennyServiceClient().getLatestBackground(new CompletionHandler<Background>() {
            @Override
            public void onCompletion(Background background, Exception e) {
                onReceiveLatestBackground.onCompletion(background, e);
            }
        });
    }

    /**
     * The staged background awaiting a commit; null means nothing is pending. It is guarded by the
     * lock on the ContextUtils instance.
     */
    private Bitmap _updateBackground;
    public void updateBackground(Bitmap background) {
        synchronized (ContextUtils.getInstance()) {
             _updateBackground = background;
        }
    }

    /**
     * Commits the background staged by updateBackground, if any. Two calls in a row commit only
     * once, because the commit clears the staged value.
     */
    public void updateBlurBackground(Bitmap blur) {
        synchronized (ContextUtils.getInstance()) {
            if (_updateBackground != null) {
                updateBackgroundAndNotify();
            }
        }
    }

    /**
     * Must run under the ContextUtils lock, as its only caller does. The field is set before
     * notifying, so listeners that read getBackground see the new bitmap.
     */
    private void updateBackgroundAndNotify() {
        _background = _updateBackground;
        _updateBackground = null;
        BitmapUtils.saveBitmapToCache(_background, PENNYAPP_BACKGROUND);
        SimpleNotificationCenter.getInstance().notify(PENNYAPP_BACKGROUND_SWITCH);
    }

    public static void hideSoftKeyboard() {
        // Any failure is swallowed, such as the main activity having no focused view, so this call
        // never throws.
        try {
            InputMethodManager inputManager = (InputMethodManager) ContextUtils.getInstance().getMainActivityContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    ContextUtils.getInstance().getMainActivity().getCurrentFocus().getWindowToken(),
                    0);
        } catch (Exception ex) {
            // Ignore...
        }
    }

    private Bitmap _background;
    /**
     * Not synchronized; returns whatever the last commit, default switch or initial load stored.
     */
    public Bitmap getBackground() {
        return _background;
    }
}
