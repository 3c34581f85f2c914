package com.quarofen.services.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.application.UncaughtExceptionListener;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.services.ServiceClientSettings;
import com.quarofen.services.drs.DeviceReportingServiceClient;
import com.quarofen.services.drs.DeviceReportingServiceClientSettings;
import com.quarofen.services.drs.DeviceReportingServiceReceiver;
import com.quarofen.services.gateway.GatewayServiceClient;
import com.quarofen.services.metrics.MetricsRegistrationService;
import com.quarofen.services.metrics.MetricsServiceClient;
import com.quarofen.services.metrics.MetricsSessionTerminateService;
import com.quarofen.services.pushnotifications.PushNotificationServiceClient;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Wires optional device reporting, gateway, metrics and push services into the KM activity
 * lifecycle. Each lifecycle hook acts only for services that were enabled.
 */
public abstract class KMServiceApplication extends KMApplication {

	
	/**
	 * Intervals are in milliseconds, as AlarmManager expects.
	 */
	private static final long SESSION_REGISTRATION_INTERVAL = 600000; // 10 min
	private static final long SESSION_TIMEOUT = 1200000; // 20 min
	
	// Application instance
	private static WeakReference<KMServiceApplication> CURRENT_APPLICATION_SERVICE_INSTANCE;
	
	private DeviceReportingServiceClient _deviceReportingServiceClient;
	private Intent _metricsRegistrationServiceIntent;
	private Intent _metricsSessionServiceIntent;
	private String _activeSessionId;
	
	private boolean _metricsServiceEnabled;
	private boolean _gatewayServiceEnabled;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Set the Application instance
		CURRENT_APPLICATION_SERVICE_INSTANCE = new WeakReference<KMServiceApplication>(this);
		
	}
	
	/**
	 * Returns null before onCreate. The weak reference never keeps the application alive by
	 * itself.
	 */
	public static KMServiceApplication getCurrentServiceApplication(){
		return (CURRENT_APPLICATION_SERVICE_INSTANCE == null ? null : CURRENT_APPLICATION_SERVICE_INSTANCE.get());
	}
	
	//
	// DEVICE REPORTING
	//
	
	public boolean isDeviceReportingEnabled(){
		return (_deviceReportingServiceClient != null);
	}
	
	/**
	 * Returns the device reporting services client.
	 * This service can be used in your classes to report information directly.
	 * Remember to enable and configure the service first.
	 */
	public DeviceReportingServiceClient getDeviceReportingServiceClient(){
		return _deviceReportingServiceClient;
	}
	
	/**
	 * Enables the Device reporting
	 */
	public void enableDeviceReporting(){

		// Create the service client
		_deviceReportingServiceClient = new DeviceReportingServiceClient(getDeviceReportingServiceClientSettings());
		
		// Send all pending reports
		_deviceReportingServiceClient.sendAllReports();
		
		// Finally register the exception listener
		addUncaughtExceptionListener(new UncaughtExceptionListener() {
			
			// Reads the field at call time, so it reports through the latest client. Each call of
			// enableDeviceReporting adds another listener.
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				
				if (_deviceReportingServiceClient != null){
					_deviceReportingServiceClient.reportException(ex);
				}

			}
			
		});
		
		// Set the daily reporting
		try {
			
			// Reschedule the alarm
			Intent intent = new Intent(this, DeviceReportingServiceReceiver.class);
			// Request code 0 with the same intent yields a matching PendingIntent, so calling this
			// again replaces the alarm instead of adding a second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
	
			// Set the alarm to start 24 hours from now
			Calendar calendar = Calendar.getInstance();
			// The first run is 24 hours from now, then once every INTERVAL_DAY.
			calendar.add(Calendar.HOUR, 24);
	
			// Repeat the alarm once a day
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
			
		} catch (Exception ex){
		
		}
		
	}
	
	public abstract DeviceReportingServiceClientSettings getDeviceReportingServiceClientSettings();
	
	
	//
	// GATEWAY SERVICE
	//
	
	public abstract String getGatewayServiceLocation();
	
	public void enableGateway(){
		
		_gatewayServiceEnabled = true;
		
		// Enable services API
		GatewayServiceClient.activate(new ServiceClientSettings(getGatewayServiceLocation()));
		
		// Register device
		GatewayServiceClient.registerActiveDevice();
		
	}
	
	/**
	 * Only stops re-registration in onKMActivityCreated; the gateway client stays activated.
	 */
	public void disableGateway(){
		_gatewayServiceEnabled = false;
	}
	
	
	//
	// METRICS SERVICE
	//
	
	/**
	 * The Metrics service location must be overriden in your class.
	 */
	public abstract String getMetricsServiceLocation();
	
	public void enableMetrics(){
		
		_metricsServiceEnabled = true;
		
		// Enable metrics service access
		MetricsServiceClient.activate(new ServiceClientSettings(getMetricsServiceLocation()));
		
		// Add exception listener
		KMApplication.getCurrent().addUncaughtExceptionListener(new UncaughtExceptionListener() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				
				// One listener is added per enableMetrics call, so enabling twice reports each
				// exception twice.
				MetricsServiceClient.registerException(ex);
				
			}
		});
		
	}
	
	public void disableMetrics(){
		_metricsServiceEnabled = false;
	}
	
	private void startSessionRegistrationService(){
		
		// Cancelling first keeps a single repeating alarm. It fires now and then every
		// SESSION_REGISTRATION_INTERVAL, 600,000 ms (10 min).
		stopSessionRegistrationService();
		
		PendingIntent metricsSessionServicePendingIntent = getSessionRegistrationServiceIntent();
		if (metricsSessionServicePendingIntent != null){
			long triggerAtInterval = System.currentTimeMillis();
			AlarmManager am = (AlarmManager) ContextUtils.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtInterval, SESSION_REGISTRATION_INTERVAL, metricsSessionServicePendingIntent);
		}
		
	}
	
	private void stopSessionRegistrationService(){
		PendingIntent metricsSessionServicePendingIntent = getSessionRegistrationServiceIntent();
		if (metricsSessionServicePendingIntent != null){
			AlarmManager am = (AlarmManager) ContextUtils.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			am.cancel(metricsSessionServicePendingIntent);
		}
	}
	
	private PendingIntent getSessionRegistrationServiceIntent(){
		
		if (_metricsRegistrationServiceIntent == null){
			_metricsRegistrationServiceIntent = new Intent(ContextUtils.getInstance().getApplicationContext(), MetricsRegistrationService.class);
		}
		
		// FLAG_UPDATE_CURRENT below replaces the extras of an existing PendingIntent, so the alarm
		// carries the location read at the latest call.
		_metricsRegistrationServiceIntent.putExtra("metrics.service", getMetricsServiceLocation());
		
		return PendingIntent.getService(ContextUtils.getInstance().getApplicationContext(), 0, _metricsRegistrationServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	}
	
	private void startSessionTerminateService(){
		
		stopSessionTerminateService();
		
		PendingIntent metricsSessionServicePendingIntent = getSessionTerminateServiceIntent(false);
		if (metricsSessionServicePendingIntent != null){
			// One-shot alarm: a pause at time T fires at T + 1,200,000 ms (20 min).
			long triggerAtInterval = System.currentTimeMillis() + SESSION_TIMEOUT;
			AlarmManager am = (AlarmManager) ContextUtils.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, triggerAtInterval, metricsSessionServicePendingIntent);
		}
		
	}
	
	private void stopSessionTerminateService(){
		PendingIntent metricsSessionServicePendingIntent = getSessionTerminateServiceIntent(true);
		if (metricsSessionServicePendingIntent != null){
			AlarmManager am = (AlarmManager) ContextUtils.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			am.cancel(metricsSessionServicePendingIntent);
		}
	}
	
	private PendingIntent getSessionTerminateServiceIntent(boolean useEmptySessionId){
		
		// Stays null while no session id is stored, so nothing is scheduled before a resume with
		// metrics enabled has stored one. Asked for with useEmptySessionId it is built even so, to
		// cancel the alarm, since the extras play no part in matching a PendingIntent.
		PendingIntent pintSessionService = null;
		
		// Terminate the service only if we have an active session; cancelling may go without one
		if (!StringUtils.isEmpty(_activeSessionId) || useEmptySessionId){
			
			// Create the intent
			if (_metricsSessionServiceIntent == null){
				_metricsSessionServiceIntent = new Intent(ContextUtils.getInstance().getApplicationContext(), MetricsSessionTerminateService.class);
			}
			
			// Add params
			_metricsSessionServiceIntent.putExtra("session.active", _activeSessionId);
			// Calendar is Serializable, so it travels as an extra and records when the pause
			// happened.
			_metricsSessionServiceIntent.putExtra("session.pause", Calendar.getInstance());
			_metricsSessionServiceIntent.putExtra("metrics.service", getMetricsServiceLocation());
			
			// Get the intent
			pintSessionService = PendingIntent.getService(ContextUtils.getInstance().getApplicationContext(), 0, _metricsSessionServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		}
		
		return pintSessionService;
		
	}
	
	
	//
	// PUSH NOTIFICATIONS
	//
	
	/**
	 * Implement the location of the Push Notifications service
	 */
	public abstract String getPushNotificationServiceLocation();
	
	/**
	 * Enable the push notifications
	 */
	public void enablePushNotifications(){
		PushNotificationServiceClient.activate(new ServiceClientSettings(getPushNotificationServiceLocation()));
	}
	
	/**
	 * Disable the push notifications. Enabling only activates the client, so there is nothing to
	 * stop; the gateway stays as it is.
	 */
	public void disablePushNotifications(){
	}
	
	
	//
	// KM LIFE CYCLE
	//
	
	@Override
	public void onKMActivityCreated(KMActivity activity, Bundle savedInstanceState) {
		
		// Registration repeats on every activity creation while the gateway flag is set.
		if (_gatewayServiceEnabled){
			
			// Gateway: register device
			GatewayServiceClient.registerActiveDevice();
			
		}
		
		if (isDeviceReportingEnabled()){
		
			// Report the device information
			_deviceReportingServiceClient.reportDeviceInfo();
			
		}
	
	}
	
	@Override
	public void onKMActivityResumed(KMActivity activity) {
		
		super.onKMActivityResumed(activity);
		
		// Older unclosed sessions are sent before the current one is registered. The active id is
		// stored last, after registration and scheduling.
		if (_metricsServiceEnabled){
			
			// Stop the session termination counter
			stopSessionTerminateService();
			
			// Send the non-closed session ids to the metrics servers
			MetricsServiceClient.registerAncientSessions();
			
			// Register the current session in the metrics servers
			MetricsServiceClient.registerSession();
			
			// Start the session register service
			startSessionRegistrationService();
			
			// Store the active session id
			_activeSessionId = MetricsServiceClient.getActiveSessionId();
			
		}
		
		if (isDeviceReportingEnabled()){
			
			// Report the open action
			_deviceReportingServiceClient.reportStartupAction();
			
		}
		
	}
	
	@Override
	public void onKMActivityPaused(KMActivity activity) {

		super.onKMActivityPaused(activity);
		
		// The termination alarm is scheduled after pauseSession(). It needs the _activeSessionId
		// stored by an earlier resume.
		if (_metricsServiceEnabled){
		
			// Pause the session (which will trigger an update)
			MetricsServiceClient.pauseSession();
			
			// Start an alarm to terminate the session
			startSessionTerminateService();
			
		}
		
		if (isDeviceReportingEnabled()){
			
			// Report the close action
			_deviceReportingServiceClient.reportCloseAction();
			
		}
		
	}
	
	@Override
	public void onKMActivityDestroyed(KMActivity activity) {
		
		super.onKMActivityDestroyed(activity);
		
		// Pausing first sends the same update as on pause before the session is closed.
		if (_metricsServiceEnabled){
			
			// Pause the session (which will trigger an update)
			MetricsServiceClient.pauseSession();
			
			// Close the session
			MetricsServiceClient.closeSession();
			
		}
		
	}
	
}
