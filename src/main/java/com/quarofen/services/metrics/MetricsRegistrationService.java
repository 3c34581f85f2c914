/*
 * Started service that prepares and flushes metrics when it receives an intent with extras. It
 * first makes sure ContextUtils holds the application context. Next it removes shared-preference
 * entries whose keys start with any of three old prefixes. It then activates MetricsServiceClient
 * with the "metrics.service" extra and pushes stored actions, then exceptions. Binding is not
 * supported.
 */
package com.quarofen.services.metrics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.SharedPreferencesUtility;
import com.quarofen.services.ServiceClientSettings;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class MetricsRegistrationService extends Service {
	
	/**
	 * A key is dropped if it starts with any one of these prefixes; StringUtils.startsWith returns
	 * false for a null key, so such keys are kept.
	 */
	private static final String		DEPRECATED_SESSION_STORAGE_PREFIX = "KMMETRICSESSION_";
	private static final String		DEPRECATED_EXCEPTION_STORAGE_PREFIX = "KMMETRICEXCEPTION_";
	private static final String		DEPRECATED_ACTION_STORAGE_PREFIX = "KMMETRICACTION_";
	
	private String _metricsServiceLocation;
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only does work when started.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent startingIntent, int startId) {
		// With no intent or no extras, nothing runs, including the push to the metrics service.
		if(startingIntent != null && startingIntent.getExtras() != null) {
			// ContextUtils is set up only when it has no instance yet, and then with the
			// application context rather than the service itself, so it does not hold the service.
			if(ContextUtils.getInstance() == null) {
				ContextUtils.getInstance(this.getApplicationContext());
				ContextUtils.getInstance().setApplicationContext(this.getApplicationContext());
			}
			
			// Removal works on the map returned by SharedPreferencesUtility.getAll, and any
			// exception in this loop is swallowed, so the activate and push steps below still run.
			try	{
				Map<String,?> preferences = SharedPreferencesUtility.getAll();
				Iterator<String> keys = preferences.keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					
					if	(StringUtils.startsWith(key, DEPRECATED_SESSION_STORAGE_PREFIX) ||
						StringUtils.startsWith(key, DEPRECATED_EXCEPTION_STORAGE_PREFIX) ||
						StringUtils.startsWith(key, DEPRECATED_ACTION_STORAGE_PREFIX)) {
						preferences.remove(key);
					}
				}
			} catch(Exception e) {
			
			}
			
			
			// getString returns null when the "metrics.service" extra is absent; that value is
			// passed on unchanged.
			this._metricsServiceLocation = startingIntent.getExtras().getString("metrics.service");
			// Activation must come before the pushes so they use this location; actions are sent
			// before exceptions.
			MetricsServiceClient.activate(new ServiceClientSettings(this._metricsServiceLocation));
			MetricsServiceClient.pushActionsToService();
			MetricsServiceClient.pushExceptionsToService();
		}
	}
}
