package com.quarofen.core.application;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.activity.KMActivityLifecycle;
import com.quarofen.core.http.HttpClientManager;
import com.quarofen.core.request.WCWebkitCookieManagerProxy;
import com.quarofen.core.touch.utils.ContextUtils;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will represent any application based on this framework.
 */
public class KMApplication extends MultiDexApplication implements KMActivityLifecycle {	
	
	/**
	 * Thread handling any uncaught exception and notifying listeners
	 */
	private Thread.UncaughtExceptionHandler _uncaughtExceptionHandler;
	
	/**
	 * Default uncaught exception handler
	 */
	private Thread.UncaughtExceptionHandler _defaultUncaughtExceptionHandler;
	
	/**
	 * Listeners of the uncaught exception
	 */
	private List<UncaughtExceptionListener> _uncaughtExceptionListeners;	 
	
	/**
	 * Current instance of the application
	 */
	private static WeakReference<KMApplication> CURRENT_APPLICATION_INSTANCE;
	
	/**
	 * HTTP Client manager
	 */
	private HttpClientManager _httpClientManager;
	
	/**
	 * Location of the quarofen services.
	 */
	private String _quarofenServiceLocation;
	
	/**
	 * Get the current application instance
	 * 
	 * @return Current instance of the application
	 */
	public static KMApplication getCurrent () {
		return CURRENT_APPLICATION_INSTANCE == null ? null
				: CURRENT_APPLICATION_INSTANCE.get ();
	}
	

	/**
	 * Get this application ID
	 * 
	 * @return Application ID
	 */
	public static String getApplicationId () {
		
		return getCurrent() == null ? null
				: getCurrent().getPackageName();
	}
	
	
	/**
	 * Get this application version
	 * 
	 * @return Application version
	 */
	public static String getApplicationVersion () {
		
		String applicationVersion = "unknown";
		try {
			applicationVersion = getCurrent() == null ? null
					: getCurrent().getPackageManager().getPackageInfo(
							getApplicationId(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
			// Do nothing and return unknown
		}
		return applicationVersion;
	}
	
	/*
	 * (non-Javadoc) Avoid the method not defined
	 * 
	 * @see
	 * android.support.multidex.MultiDexApplication#attachBaseContext(android.content
	 * .Context)
	 */
	@Override
	protected void attachBaseContext (Context base) {

		super.attachBaseContext (base);
		
		MultiDex.install(this);
	}

	/*
	 * (non-Javadoc) The applcation has been created, so initialize the place
	 * holders.
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate () {

		super.onCreate ();
		
		// Set the application context
		ContextUtils.getInstance().setApplicationContext (this);
		
		// Set the current application instance
		CURRENT_APPLICATION_INSTANCE = new WeakReference<KMApplication> (
				this);
		
		// Use webkit cookie manager proxy, which will each time persist cookies
		// in the webkit (the cookie sync manager is only created below API 21)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			
			CookieSyncManager.createInstance (this);
		}
		
		CookieManager.getInstance().setAcceptCookie(true);
		WCWebkitCookieManagerProxy coreCookieManager = new WCWebkitCookieManagerProxy(
				null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(coreCookieManager);
		
		// Instantiate the HTTPClient manager
		_httpClientManager = new HttpClientManager();
		
		// prepare listener list
		_uncaughtExceptionListeners = new ArrayList<UncaughtExceptionListener> ();
		
		// set the uncaught exception handler to notify listener of any uncaught
		// exception
		_uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler () {

			@Override
			public void uncaughtException (Thread thread, Throwable ex) {

				for (UncaughtExceptionListener listener : _uncaughtExceptionListeners) {

					listener.uncaughtException (thread, ex);
				}

				// call the default handler
				_defaultUncaughtExceptionHandler.uncaughtException (thread, ex);
			}
		};

		// save the default handler
		_defaultUncaughtExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler ();
		Thread.setDefaultUncaughtExceptionHandler (_uncaughtExceptionHandler);
	}

	/**
	 * The application can notify all listeners defined in
	 * _uncaughtExceptionListeners, on some uncaught exception.
	 * 
	 * @param listener
	 *        An implementation of the UncaughtExceptionListener
	 */
	public void addUncaughtExceptionListener (
			UncaughtExceptionListener listener) {

		_uncaughtExceptionListeners.add (listener);
	}

	/**
	 * @return Location of the quarofen services (set during onCreate of the application)
	 */
	public String getQuarofenServiceLocation () {
		return _quarofenServiceLocation;
	}
	
	/**
	 * Set the Quarofen services location (to be set during onCreate of the application)
	 * 
	 * @param quarofenServiceLocation
	 */
	public void setQuarofenServiceLocation (String quarofenServiceLocation) {
		this._quarofenServiceLocation = quarofenServiceLocation;
	}

	/**
	 * @return HTTP Client manager
	 */
	public HttpClientManager getHttpClientManager () {
		return _httpClientManager;
	}
	
	/**
	 * Create a new HTTP manager
	 */
	public void createNewHttpClientManager () {
		Log.i (getClass ().getName (), "Create new HttpClientManager");
		_httpClientManager = new HttpClientManager();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.quarofen.core.activity.KMActivityLifecycle#onKMActivityCreated(com.quarofen.core.activity.KMActivity, android.os.Bundle)
	 */
	@Override
	public void onKMActivityCreated (KMActivity kmActivity,
			Bundle savedInstanceState) {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarofen.core.activity.KMActivityLifecycle#onKMActivityDestroyed(com.quarofen.core.activity.KMActivity)
	 */
	@Override
	public void onKMActivityDestroyed (KMActivity kmActivity) {
		Log.i (getClass ().getName (), "Destroy custom exception handler...");
		if (kmActivity.isRootActivity ()) {
			// Destroy the default uncaught exception handler
			Thread.setDefaultUncaughtExceptionHandler (null);
			
			// Now this object can be safely handled by the garbage collector
			_defaultUncaughtExceptionHandler = null;
			_uncaughtExceptionHandler = null;
			
			// Clear list of uncaught exception listeners
			if (_uncaughtExceptionListeners != null) {
				_uncaughtExceptionListeners.clear ();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarofen.core.activity.KMActivityLifecycle#onKMActivityPaused(com.quarofen.core.activity.KMActivity)
	 */
	@Override
	public void onKMActivityPaused (KMActivity kmActivity) {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarofen.core.activity.KMActivityLifecycle#onKMActivityResumed(com.quarofen.core.activity.KMActivity)
	 */
	@Override
	public void onKMActivityResumed (KMActivity kmActivity) {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarofen.core.activity.KMActivityLifecycle#onKMActivitySaveInstanceState(com.quarofen.core.activity.KMActivity, android.os.Bundle)
	 */
	@Override
	public void onKMActivitySaveInstanceState (KMActivity kmActivity,
			Bundle outState) {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarofen.core.activity.KMActivityLifecycle#onKMActivityStarted(com.quarofen.core.activity.KMActivity)
	 */
	@Override
	public void onKMActivityStarted (KMActivity kmActivity) {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarofen.core.activity.KMActivityLifecycle#onKMActivityStopped(com.quarofen.core.activity.KMActivity)
	 */
	@Override
	public void onKMActivityStopped (KMActivity kmActivity) {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarofen.core.activity.KMActivityLifecycle#onKMActivityOrientationChanged(com.quarofen.core.activity.KMActivity, android.content.res.Configuration)
	 */
	@Override
	public void onKMActivityOrientationChanged (KMActivity kmActivity,
			Configuration newConfig) {
		// Nothing to do
	}
	
	/**
	 * Exit the application
	 */
	public static void exit () {
		System.exit(0);
	}
}
