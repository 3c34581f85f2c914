/*
 * Base activity that ties each screen's lifecycle to app-wide services. It keeps ContextUtils
 * pointed at the current activity and forwards each lifecycle step to KMApplication.getCurrent()
 * when one exists. It also posts resume, pause, stop and destroy notices through
 * SimpleNotificationCenter. An activity created as root does one-time setup (memory sampling,
 * keyboard tracking, application context), and its destroy clears all notification observers.
 * Every pause stops memory sampling and the keyboard-height listener, whose result lands in the
 * static KEYBOARD_VISIBLE, and every resume restarts them. Activity results go to a pending web
 * file chooser callback or to the purchase manager.
 */
package com.quarofen.core.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.quarofen.core.KMMemoryManager;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.purchase.KMPurchaseManager;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.utils.reflection.ReflectionUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class KMActivity extends Activity {

    /**
     * Static, so it reflects the last layout seen by any attached listener, not a per-activity
     * value.
     */
    public static boolean KEYBOARD_VISIBLE = false;

    public static final String ON_DESTROY_NOTIFICATION = "ActivityOnDestroy";
    public static final String ON_RESUME_NOTIFICATION = "ActivityOnResume";
    public static final String ON_STOP_NOTIFICATION = "ActivityOnStop";
    public static final String ON_PAUSE_NOTIFICATION = "ActivityOnPause";

    /**
     * Used as the request code for web file chooser intents and matched in onActivityResult.
     */
    public static final int WEB_FILECHOOSER_RESULTCODE = 432718492;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private boolean keyboardListenerAttached = false;

    @SuppressWarnings("deprecation")
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            View realRootLayout = _weakRootLayout.get();
            if (realRootLayout != null) {
                // A root view taller than the layout by more than 100 pixels counts as the
                // keyboard being shown. 1920 against 1200 gives 720, so visible; 1920 against 1880
                // gives 40, so hidden.
                if (realRootLayout.getRootView().getHeight() - realRootLayout.getHeight() > 100) {
                    KEYBOARD_VISIBLE = true;
                } else {
                    KEYBOARD_VISIBLE = false;
                }
            }
        }
    };

    /**
     * Held weakly so the listener does not keep the layout alive; a cleared reference leaves
     * KEYBOARD_VISIBLE unchanged.
     */
    private WeakReference<View> _weakRootLayout;

    private boolean _isRootActivity;
    private boolean _stopped;
    private boolean _paused;
    private boolean _hardwareAccelerated;

    private ValueCallback<Uri> _lastFileChooserCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The framework entry point treats the activity as root with no cookie reset. To skip root
        // setup, a subclass must call the three-argument form.
        onCreate(savedInstanceState, false, true);
    }

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState, boolean requiresCookiesResynchronized, boolean isRootActivity) {
        super.onCreate(savedInstanceState);

        _isRootActivity = isRootActivity;

        if (_isRootActivity) {
            // Root only: ContextUtils gets this activity ahead of startKeyboardListener, which
            // takes its root view group from ContextUtils.
            ContextUtils.getInstance(this).setCurrentActivityContext(this);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictHandler.setPermitAllStrictModeThreadPolicy();
            }

            DisplayMetrics d = new DisplayMetrics();

            this.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(d);

            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            KMMemoryManager.getInstance().startMemoryUpdates();

            startKeyboardListener();
        }

        // createInstance has to run before CookieSyncManager.getInstance below. When requested,
        // all cookies are removed and the removal is synced right away.
        CookieSyncManager.createInstance(this);

        if (requiresCookiesResynchronized) {
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }

        // Each forward to KMApplication is skipped when getCurrent() returns null.
        if (KMApplication.getCurrent() != null)
            KMApplication.getCurrent().onKMActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (_isRootActivity) {
            ContextUtils.getInstance(this).setApplicationContext(getApplicationContext());
        }

        // Every start, root or not, makes this the current activity in ContextUtils; onRestart and
        // onResume repeat it.
        ContextUtils.getInstance().setCurrentActivityContext(this);

        if (KMApplication.getCurrent() != null)
            KMApplication.getCurrent().onKMActivityStarted(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (_isRootActivity) {
            ContextUtils.getInstance(this).setApplicationContext(getApplicationContext());
        }

        ContextUtils.getInstance().setCurrentActivityContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared first so isPaused and isStopped already read false for observers of the resume
        // notice.
        _paused = false;
        _stopped = false;

        SimpleNotificationCenter.getInstance().notify(ON_RESUME_NOTIFICATION, this);

        if (_isRootActivity) {
            ContextUtils.getInstance(this).setApplicationContext(getApplicationContext());

            if (KMApplication.getCurrent() != null) {
                // A root activity gets a new HTTP client manager on every resume, not only the
                // first.
                KMApplication.getCurrent().createNewHttpClientManager();
            }
        }

        ContextUtils.getInstance().setCurrentActivityContext(this);

        if (KMApplication.getCurrent() != null) {
            KMApplication.getCurrent().onKMActivityResumed(this);
        }

        // Pairs with pauseMemoryUpdates in onPause by building a fresh timer and task.
        // startKeyboardListener does nothing if the listener is already attached.
        KMMemoryManager.getInstance().resumeMemoryUpdates();
        startKeyboardListener();

        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before the pause notice so observers see isPaused as true.
        _paused = true;

        SimpleNotificationCenter.getInstance().notify(ON_PAUSE_NOTIFICATION, this);

        if (KMApplication.getCurrent() != null)
            KMApplication.getCurrent().onKMActivityPaused(this);

        // Memory sampling and keyboard tracking stop on every pause, for root and non-root
        // activities alike.
        KMMemoryManager.getInstance().pauseMemoryUpdates();
        stopKeyboardListener();

        System.gc();
    }

    public boolean isRootActivity() {
        return _isRootActivity;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy() {
        // Posted before clear() so observers still registered receive the destroy notice. Only the
        // root activity's end clears them: a screen opened over it leaves its observers in place.
        SimpleNotificationCenter.getInstance().notify(ON_DESTROY_NOTIFICATION, this);
        if (_isRootActivity)
            SimpleNotificationCenter.getInstance().clear();

        if (KMApplication.getCurrent() != null)
            KMApplication.getCurrent().onKMActivityDestroyed(this);

        if (_isRootActivity)
            stopKeyboardListener();

        // Reflection on the WebView resource class. Any failure, such as the class not existing on
        // the device, is ignored so destroy still reaches super.onDestroy.
        if (_isRootActivity) {
            try {
                Class<?> c = Class.forName("com.android.org.chromium.android_webview.AwResource");
                Method m = c.getMethod("setResources", android.content.res.Resources.class);
                m.invoke(null, Resources.getSystem());
            } catch (Exception ignored) {

            }
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();

        if (_isRootActivity) {
            Object imm = getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hidden InputMethodManager calls, invoked by reflection
            ReflectionUtils.TypedObject windowToken = new ReflectionUtils.TypedObject(getWindow().getDecorView().getWindowToken(), IBinder.class);
            // Each TypedObject pairs an argument with its declared parameter type; the View
            // argument below passes null.
            ReflectionUtils.invokeMethodExceptionSafe(imm, "windowDismissed", windowToken);

            ReflectionUtils.TypedObject view = new ReflectionUtils.TypedObject(null, android.view.View.class);
            ReflectionUtils.invokeMethodExceptionSafe(imm, "startGettingWindowFocus", view);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Set before the stop notice, in the same order as onPause.
        _stopped = true;

        SimpleNotificationCenter.getInstance().notify(ON_STOP_NOTIFICATION, this);

        if (KMApplication.getCurrent() != null)
            KMApplication.getCurrent().onKMActivityStopped(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (KMApplication.getCurrent() != null)
            KMApplication.getCurrent().onKMActivitySaveInstanceState(this, outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (KMApplication.getCurrent() != null)
            KMApplication.getCurrent().onKMActivityOrientationChanged(this, newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WEB_FILECHOOSER_RESULTCODE && _lastFileChooserCallback != null) {
            // A missing intent or a result other than RESULT_OK reports null, while RESULT_OK with
            // data reports data.getData(). The callback is then cleared, so it is answered at most
            // once.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            _lastFileChooserCallback.onReceiveValue(result);
            _lastFileChooserCallback = null;
        }

        // The in-app purchase flow's result goes back to the purchase manager that started it.
        if (requestCode == KMPurchaseManager.INTENT_BUY_REQUEST_CODE)
            KMPurchaseManager.getDefaultManager().handlePaymentResponse(resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isStopped() {
        return _stopped;
    }

    public boolean isPaused() {
        return _paused;
    }

    public boolean isHardwareAccelerated() {
        return _hardwareAccelerated;
    }

    public void setHardwareAccelerated(boolean hardwareAccelerated) {
        _hardwareAccelerated = hardwareAccelerated;
    }

    /**
     * Public route into the protected onActivityResult, so other code can send a result through
     * the same file chooser and purchase handling.
     */
    public void triggerOnActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the empty string when no id is stored or when it was saved under a different version
     * code. A missing version reads as Integer.MIN_VALUE.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (StringUtils.isEmpty(registrationId)) {
            Log.i(getClass().getName(), "GCM registration not found.");
            return "";
        }
        // A registration stored for another app version is not used
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = AppUtils.getApplicationVersionCode();
        if (registeredVersion != currentVersion) {
            Log.i(getClass().getName(), "GCM application version changed.");
            return "";
        }
        return registrationId;
    }

    public SharedPreferences getGCMPreferences(Context context) {
        // Reads this activity's private preferences file, named after the runtime class's simple
        // name, so each subclass keeps a separate store.
        return this.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    public ValueCallback<Uri> getLastFileChooserCallback() {
        return _lastFileChooserCallback;
    }

    public void setLastFileChooserCallback(ValueCallback<Uri> value) {
        // Kept until onActivityResult receives WEB_FILECHOOSER_RESULTCODE, which answers the
        // callback and clears it.
        _lastFileChooserCallback = value;
    }

    @SuppressWarnings("deprecation")
    protected void startKeyboardListener() {
        // The flag stops repeated resumes from adding the same listener twice. The root view comes
        // from ContextUtils, not from this activity directly.
        if (!keyboardListenerAttached) {
            View rootLayout = ContextUtils.getInstance().getRootViewGroup();
            _weakRootLayout = new WeakReference<>(rootLayout);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
            keyboardListenerAttached = true;
        }
    }

    @SuppressWarnings("deprecation")
    protected void stopKeyboardListener() {
        if (keyboardListenerAttached) {
            // Cleared before removal, so a failed removal is logged and not retried.
            keyboardListenerAttached = false;
            try {
                View rootLayout = ContextUtils.getInstance().getRootViewGroup();
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older versions use the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
                else
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends KMActivity> WeakReference<T> getWeakReference() {
        // Unchecked cast: the caller picks T, and a T that this object is not fails only where the
        // referent is used.
        return new WeakReference<>((T) this);
    }
}
