package com.quarofen.core.touch.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.view.View;

import com.quarofen.core.activity.KMActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manager of context-able components
 */
public class ContextUtils {

    /**
     * Android asset location
     */
    public static final String ANDROID_ASSET_LOCATION = "file:///android_asset";

    /**
     * Singleton instance lock
     */
    private static final Object _instanceLock = new Object();

    /**
     * Package context utils singleton instance
     */
    private static ContextUtils _instance = null;

    /**
     * Singleton pattern static factory. Creates the instance with the given context
     * as application context, or saves it as main activity context if the instance
     * already exists
     *
     * @param applicationContext App context
     * @return A ContextUtils reference instance
     */
    public static ContextUtils getInstance(Context applicationContext) {

        // The first call stores its argument as the application context. Every later call
        // overwrites the main activity context instead, so the argument's role depends on call
        // order.
        synchronized (_instanceLock) {

            if (_instance == null)
                _instance = new ContextUtils(applicationContext);
            else
                _instance.setMainActivityContext(applicationContext);
        }

        // The instance is read outside the lock. It is only ever assigned once, and that happens
        // inside the lock.
        return _instance;
    }

    /**
     * Singleton pattern static factory
     *
     * @return A ContextUtils reference instance
     */
    public static ContextUtils getInstance() {

        // Shares the lock with the other factory, so only one instance is ever created. An
        // instance made here has no application context until setApplicationContext is called.
        synchronized (_instanceLock) {
            if (_instance == null)
                _instance = new ContextUtils();

        }

        return _instance;
    }

    /**
     * Default construction. Constructor must be private
     */
    private ContextUtils() {
    }

    /**
     * Private constructor. Save the application context
     *
     * @param applicationContext Context to save as application context
     */
    private ContextUtils(Context applicationContext) {
        this();
        // Only a weak reference is held, so this singleton does not keep the context alive. The
        // getters return null once it has been collected.
        _applicationContext = new WeakReference<Context>(applicationContext);
    }

    /**
     * Application context reference
     */
    private WeakReference<Context> _applicationContext;

    /**
     * Retrieve the application context
     *
     * @return The application context, null if not available
     */
    public Context getApplicationContext() {
        return _applicationContext == null ? null : _applicationContext.get();
    }

    /**
     * Save application context reference
     *
     * @param applicationContext Application context reference
     */
    public void setApplicationContext(Context applicationContext) {
        this._applicationContext = new WeakReference<Context>(applicationContext);
    }

    /**
     * Main activity context reference
     */
    private WeakReference<Context> _mainActivityContext;

    /**
     * Main activity context reference
     */
    public synchronized Activity getMainActivity() {
        // The stored context must be an Activity, or this cast fails. getInstance(Context) can
        // store any Context here.
        return _mainActivityContext == null ? null : (Activity) _mainActivityContext.get();
    }

    /**
     * Retrieve the main activity reference as a context object
     *
     * @return The Main Activity context
     */
    public synchronized Context getMainActivityContext() {
        return _mainActivityContext == null ? null : _mainActivityContext.get();
    }

    /**
     * Save main activity context reference. The host window for fragments
     *
     * @param mainActivityContext MainActivity context reference
     */
    public synchronized void setMainActivityContext(Context mainActivityContext) {
        // Replaces the previous reference. Passing null makes the getters return null.
        this._mainActivityContext = new WeakReference<Context>(mainActivityContext);
    }

    /**
     * The current activity reference. Indicates the foreground activities
     */
    private WeakReference<Context> _currentActivityContext;

    /**
     * Retrieve the current activity context
     *
     * @return The current activity context
     */
    public synchronized Activity getCurrentActivity() {
        return _currentActivityContext == null ? null : (Activity) _currentActivityContext.get();
    }

    /**
     * Retrieve the current activity context as a context object
     *
     * @return The current activity context
     */
    public synchronized Context getCurrentActivityContext() {
        return _currentActivityContext == null ? null : _currentActivityContext.get();
    }

    /**
     * Save the current activity context reference. Foreground activity running on
     * the application
     *
     * @param currentActivityContext The current running activity context
     */
    public synchronized void setCurrentActivityContext(Context currentActivityContext) {
        // Replaces the previous reference. Callers are expected to set this from each foreground
        // activity.
        this._currentActivityContext = new WeakReference<Context>(currentActivityContext);
    }

    /**
     * Check if the Activity Intent is available
     *
     * @param intent Activity Intent to check
     * @return true if the activity is available to execute
     */
    public boolean isIntentAvailable(Intent intent) {
        // Requires a live current activity. The package manager is reached through it.
        PackageManager packageManager = getCurrentActivity().getPackageManager();
        // Only activities in the default category are counted. An empty result means the intent
        // cannot be started.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Returns the content root view of the main activity
     *
     * @return View reference, null if the current activity context or the main activity is not available
     */
    public View getRootViewGroup() {
        // The lookup is made on the main activity, so both it and the current activity must be
        // available.
        Activity mainActivity = getMainActivity();
        return getCurrentActivityContext() == null || mainActivity == null ? null : mainActivity.findViewById(android.R.id.content);
    }

    /**
     * List with all the OnActivityResultInterceptor added to the system
     */
    private List<WeakReference<OnActivityResultInterceptor>> _onActivityResultInterceptorList = new ArrayList<WeakReference<OnActivityResultInterceptor>>();

    /**
     * Check the registered OnActivityResultInterceptor to decide if any of this interceptor
     * will consume the onActivityResultEvent
     *
     * @param requestCode Code associated to the onActivityResult request
     * @param resultCode  Result code returned by the onActivityResult
     * @param data        The intent communication used to send the data between the caller activity
     * @return true if the Activity available should ignore the event or false otherwise.
     */
    public boolean checkOnActivityResultInterceptor(int requestCode, int resultCode, Intent data) {

        // Each interceptor list is guarded by its own monitor. Add, remove and dispatch on one
        // list cannot interleave.
        synchronized (_onActivityResultInterceptorList) {

            WeakReference<OnActivityResultInterceptor> onActivityResultInterceptor = null;

            for (WeakReference<OnActivityResultInterceptor> onActivityResultInterceptorReference : _onActivityResultInterceptorList) {

                // Entries whose referent was collected stay in the list and are skipped here.
                if (onActivityResultInterceptorReference.get() == null)
                    continue;

                // Only the first live interceptor, in registration order, that claims the request
                // code is asked.
                if (onActivityResultInterceptorReference.get().respondsToRequestCode(requestCode)) {
                    onActivityResultInterceptor = onActivityResultInterceptorReference;
                    break;
                }

            }

            // Returns false when no interceptor claims the request code. Otherwise the claiming
            // interceptor's own answer decides whether the result is consumed.
            return onActivityResultInterceptor == null ? false : onActivityResultInterceptor.get().onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Add a callback for the onActivityResult event. Usefull if a service or a fragment or the activiy
     * require this for any reaso.
     *
     * @param onActivityResultInterceptor The referente to use as listener in case some intercept is required
     */
    public void addOnActivityResultInterceptor(OnActivityResultInterceptor onActivityResultInterceptor) {

        synchronized (_onActivityResultInterceptorList) {
            // Stored weakly, so registering does not keep the interceptor alive. Adding the same
            // interceptor twice keeps two entries.
            WeakReference<OnActivityResultInterceptor> onActivityResultInterceptorReference = new WeakReference<OnActivityResultInterceptor>(onActivityResultInterceptor);
            _onActivityResultInterceptorList.add(onActivityResultInterceptorReference);
        }

    }

    /**
     * Remove previously subscribe interceptor
     *
     * @param onActivityResultInterceptor The listener to remove from the system
     */
    public void removeOnActivityResultInterceptor(OnActivityResultInterceptor onActivityResultInterceptor) {

        // Null was never matched by equals below, so it returns early without locking.
        if (onActivityResultInterceptor == null)
            return;

        synchronized (_onActivityResultInterceptorList) {

            WeakReference<OnActivityResultInterceptor> onActivityResultInterceptorReferenceToRemove = null;

            // Matches by equals on the referent. If there are duplicates, the last matching entry
            // is the one chosen.
            for (WeakReference<OnActivityResultInterceptor> onActivityResultInterceptorReference : _onActivityResultInterceptorList)
                if (onActivityResultInterceptor.equals(onActivityResultInterceptorReference.get()))
                    onActivityResultInterceptorReferenceToRemove = onActivityResultInterceptorReference;

            // At most one entry is removed per call, so a doubly added interceptor needs two
            // removals.
            if (onActivityResultInterceptorReferenceToRemove != null)
                _onActivityResultInterceptorList.remove(onActivityResultInterceptorReferenceToRemove);
        }

    }

    /**
     * List with all the OnResumeInterceptor added to the system
     */
    private List<WeakReference<OnResumeInterceptor>> _onResumeInterceptorList = new ArrayList<WeakReference<OnResumeInterceptor>>();

    /**
     * Method invoked when the Activity life-cycle is executing its onResume event.
     *
     * @return True if any interceptor consumed the event; false otherwise
     */
    public boolean checkOnResumeInterceptor() {

        synchronized (_onResumeInterceptorList) {

            WeakReference<OnResumeInterceptor> onResumeInterceptor = null;

            // Walks in registration order. The walk stops at the first onResume call that returns
            // true.
            for (WeakReference<OnResumeInterceptor> onResumeInterceptorReference : _onResumeInterceptorList) {

                if (onResumeInterceptorReference.get() == null)
                    continue;

                if (onResumeInterceptorReference.get().respondsToResume())
                    onResumeInterceptor = onResumeInterceptorReference;

                if (onResumeInterceptor == onResumeInterceptorReference) {
                    if (onResumeInterceptor.get().onResume())
                        return true;
                }

            }

            // An empty list, or no interceptor consuming the event, leaves the event to the
            // caller.
            return false;
        }

    }

    /**
     * Add an interceptor on the event of the onResume execution
     *
     * @param onResumeInterceptor The listener to use as callback
     */
    public void addOnResumeInterceptor(OnResumeInterceptor onResumeInterceptor) {

        synchronized (_onResumeInterceptorList) {
            WeakReference<OnResumeInterceptor> onResumeInterceptorReference = new WeakReference<OnResumeInterceptor>(onResumeInterceptor);
            _onResumeInterceptorList.add(onResumeInterceptorReference);
        }

    }

    /**
     * Remove previously subscribe interceptor
     *
     * @param onResumeInterceptor The listener to remove from the system
     */
    public void removeOnResumeInterceptor(OnResumeInterceptor onResumeInterceptor) {

        if (onResumeInterceptor == null)
            return;

        synchronized (_onResumeInterceptorList) {

            WeakReference<OnResumeInterceptor> onResumeInterceptorReferenceToRemove = null;

            for (WeakReference<OnResumeInterceptor> onResumeInterceptorReference : _onResumeInterceptorList)
                if (onResumeInterceptor.equals(onResumeInterceptorReference.get()))
                    onResumeInterceptorReferenceToRemove = onResumeInterceptorReference;

            if (onResumeInterceptorReferenceToRemove != null)
                _onResumeInterceptorList.remove(onResumeInterceptorReferenceToRemove);
        }

    }

    /**
     * List with all the OnPauseInterceptor added to the system
     */
    private List<WeakReference<OnPauseInterceptor>> _onPauseInterceptorList = new ArrayList<WeakReference<OnPauseInterceptor>>();

    /**
     * Method invoked when the Activity life-cycle is executing its onPause event.
     *
     * @return True if any interceptor consumed the event; false otherwise
     */
    public boolean checkOnPauseInterceptor() {

        synchronized (_onPauseInterceptorList) {

            WeakReference<OnPauseInterceptor> onPauseInterceptor = null;

            // Same dispatch rules as resume: registration order, with the first true answer
            // consuming the event.
            for (WeakReference<OnPauseInterceptor> onPauseInterceptorReference : _onPauseInterceptorList) {

                if (onPauseInterceptorReference.get() == null)
                    continue;

                if (onPauseInterceptorReference.get().respondsToPause())
                    onPauseInterceptor = onPauseInterceptorReference;

                if (onPauseInterceptor == onPauseInterceptorReference) {
                    if (onPauseInterceptor.get().onPause())
                        return true;
                }

            }

            return false;
        }

    }

    /**
     * Add an interceptor on the event of the onPause execution
     *
     * @param onPauseInterceptor The listener to use as callback
     */
    public void addOnPauseInterceptor(OnPauseInterceptor onPauseInterceptor) {

        synchronized (_onPauseInterceptorList) {
            WeakReference<OnPauseInterceptor> onPauseInterceptorReference = new WeakReference<OnPauseInterceptor>(onPauseInterceptor);
            _onPauseInterceptorList.add(onPauseInterceptorReference);
        }

    }

    /**
     * Remove previously subscribe interceptor
     *
     * @param onPauseInterceptor The listener to remove from the system
     */
    public void removeOnPauseInterceptor(OnPauseInterceptor onPauseInterceptor) {

        if (onPauseInterceptor == null)
            return;

        synchronized (_onPauseInterceptorList) {

            WeakReference<OnPauseInterceptor> onPauseInterceptorReferenceToRemove = null;

            for (WeakReference<OnPauseInterceptor> onPauseInterceptorReference : _onPauseInterceptorList)
                if (onPauseInterceptor.equals(onPauseInterceptorReference.get()))
                    onPauseInterceptorReferenceToRemove = onPauseInterceptorReference;

            if (onPauseInterceptorReferenceToRemove != null)
                _onPauseInterceptorList.remove(onPauseInterceptorReferenceToRemove);
        }

    }

    /**
     * List with all the OnStopInterceptor added to the system
     */
    private List<WeakReference<OnStopInterceptor>> _onStopInterceptorList = new ArrayList<WeakReference<OnStopInterceptor>>();

    /**
     * Method invoked when the Activity life-cycle is executing its onStop event.
     *
     * @return True if any interceptor consumed the event; false otherwise
     */
    public boolean checkOnStopInterceptor() {

        synchronized (_onStopInterceptorList) {

            WeakReference<OnStopInterceptor> onStopInterceptor = null;

            // Same dispatch rules as resume: registration order, with the first true answer
            // consuming the event.
            for (WeakReference<OnStopInterceptor> onStopInterceptorReference : _onStopInterceptorList) {

                if (onStopInterceptorReference.get() == null)
                    continue;

                if (onStopInterceptorReference.get().respondsToStop())
                    onStopInterceptor = onStopInterceptorReference;

                if (onStopInterceptor == onStopInterceptorReference) {
                    if (onStopInterceptor.get().onStop())
                        return true;
                }

            }

            return false;
        }

    }

    /**
     * Add an interceptor on the event of the onStop execution
     *
     * @param onStopInterceptor The listener to use as callback
     */
    public void addOnStopInterceptor(OnStopInterceptor onStopInterceptor) {

        synchronized (_onStopInterceptorList) {
            WeakReference<OnStopInterceptor> onStopInterceptorReference = new WeakReference<OnStopInterceptor>(onStopInterceptor);
            _onStopInterceptorList.add(onStopInterceptorReference);
        }

    }

    /**
     * Remove previously subscribe interceptor
     *
     * @param onStopInterceptor The listener to remove from the system
     */
    public void removeOnStopInterceptor(OnStopInterceptor onStopInterceptor) {

        if (onStopInterceptor == null)
            return;

        synchronized (_onStopInterceptorList) {

            WeakReference<OnStopInterceptor> onStopInterceptorReferenceToRemove = null;

            for (WeakReference<OnStopInterceptor> onStopInterceptorReference : _onStopInterceptorList)
                if (onStopInterceptor.equals(onStopInterceptorReference.get()))
                    onStopInterceptorReferenceToRemove = onStopInterceptorReference;

            if (onStopInterceptorReferenceToRemove != null)
                _onStopInterceptorList.remove(onStopInterceptorReferenceToRemove);
        }

    }

    /**
     * List with all the OnBackButtonIntercpetor added to the system
     */
    private List<WeakReference<OnBackButtonInterceptor>> _onBackButtonInterceptorList = new ArrayList<WeakReference<OnBackButtonInterceptor>>();

    /**
     * Executed when the back button has been pressed. Will execute the callback subscribed in the system,
     * and decide which of them will consume the event
     *
     * @return true if a callback consume the event; false otherwise
     */
    public boolean checkOnBackButtonInterceptor() {

        synchronized (_onBackButtonInterceptorList) {

            // An empty list skips the copy and reports the event as not consumed.
            if (_onBackButtonInterceptorList.size() > 0) {

                // Reversing a copy leaves the registration order intact. The most recently added
                // interceptor is asked first. For example, with A then B registered, B gets the
                // first chance at the back press.
                List<WeakReference<OnBackButtonInterceptor>> onBackButtonInterceptorListReverse = new ArrayList<WeakReference<OnBackButtonInterceptor>>(_onBackButtonInterceptorList);

                Collections.reverse(onBackButtonInterceptorListReverse);

                OnBackButtonInterceptor onBackButtonInterceptor = null;

                for (WeakReference<OnBackButtonInterceptor> onBackButtonInterceptorReference : onBackButtonInterceptorListReverse) {

                    if (onBackButtonInterceptorReference.get() == null)
                        continue;

                    if (onBackButtonInterceptorReference.get().respondsToBackButton())
                        onBackButtonInterceptor = onBackButtonInterceptorReference.get();

                    // Returning true stops the walk, so older interceptors never see this press.
                    if (onBackButtonInterceptor == onBackButtonInterceptorReference.get())
                        if (onBackButtonInterceptor.onBackButtonPressed())
                            return true;
                }

                return false;
            }

            return false;
        }

    }

    /**
     * Add a back button interceptor to the system
     *
     * @param onBackButtonInterceptor The listener to use as callback
     */
    public void addOnBackButtonInterceptor(OnBackButtonInterceptor onBackButtonInterceptor) {

        synchronized (_onBackButtonInterceptorList) {

            WeakReference<OnBackButtonInterceptor> onBackButtonReference = new WeakReference<OnBackButtonInterceptor>(onBackButtonInterceptor);
            _onBackButtonInterceptorList.add(onBackButtonReference);
        }

    }

    /**
     * Remove previously subscribe interceptor
     *
     * @param onBackButtonInterceptor The listener to remove from the system
     */
    public void removeBackButtonInterceptor(OnBackButtonInterceptor onBackButtonInterceptor) {

        if (onBackButtonInterceptor == null)
            return;

        synchronized (_onBackButtonInterceptorList) {

            WeakReference<OnBackButtonInterceptor> onBackButtonInterceptorReferenceToRemove = null;

            for (WeakReference<OnBackButtonInterceptor> onBackButtonInterceptorReference : _onBackButtonInterceptorList)
                if (onBackButtonInterceptor.equals(onBackButtonInterceptorReference.get()))
                    onBackButtonInterceptorReferenceToRemove = onBackButtonInterceptorReference;

            if (onBackButtonInterceptorReferenceToRemove != null)
                _onBackButtonInterceptorList.remove(onBackButtonInterceptorReferenceToRemove);
        }

    }

    /**
     * Accepts a runnable object to be executed on the main thread (or UI)
     *
     * @param runnable The runnable to execute on the UI Thread
     */
    public void runOnUiThread(Runnable runnable) {
        // If the main activity is gone, the runnable is silently dropped.
        Activity mainActivity = getMainActivity();
        if (mainActivity != null)
            mainActivity.runOnUiThread(runnable);
    }

    /**
     * Accepts a runnable object to be executed on a background thread.
     *
     * @param runnable The runnable to execute on another thread, out of the
     *                 UI thread.
     */
    public void runOnBackgroundThread(Runnable runnable) {
        // Starts a new unpooled thread on every call. Nothing tracks its completion or exceptions.
        new Thread(runnable).start();
    }

    /**
     * Returns the audio manager for the current activity
     *
     * @return AudioManager instance. This can be aquired from Current Activity System Services
     */
    public AudioManager getAudioManager() {
        // Returns null when there is no current activity.
        return getCurrentActivity() != null
                ? (AudioManager) getCurrentActivity().getSystemService(Context.AUDIO_SERVICE)
                : null;
    }

    /**
     * Check if we are in the pause state
     *
     * @return true if the current activity context is paused or not available
     */
    public boolean isCurrentActivityPaused() {
        // A missing activity counts as paused. A present one must be a KMActivity, or the cast
        // fails.
        return getCurrentActivity() == null ? true : ((KMActivity) getCurrentActivity()).isPaused();
    }

}
