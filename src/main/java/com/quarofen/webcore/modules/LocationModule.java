/*
 * Reports the device position to the web layer, adding a reverse-geocoded address.
 * startLocationUpdates first checks for a Wi-Fi or mobile connection and an enabled provider, and
 * calls the callback with no argument when either is missing. Otherwise it registers one
 * LocationModuleListener with the network and GPS providers. The listener sends latitude,
 * longitude and a placemark as JSON on each fix, so the callback can fire many times until
 * stopLocationUpdates removes it. The registered listener is held in a field that both methods
 * share.
 */
package com.quarofen.webcore.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.Reachability;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * WebCore Geolocation module
 */
public class LocationModule implements WebCoreModule {

	/**
	 * Fetched from the main activity context in the constructor, so ContextUtils must already hold
	 * that activity when the module is created.
	 */
	private LocationManager mlocManager;
	private LocationListener mlocListener;
	/**
	 * The network provider's last known fix, read when updates start.
	 */
	private Location _location;

	public LocationModule() {
		mlocManager = (LocationManager) ContextUtils.getInstance().getMainActivityContext().getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public boolean allowMultipleInstances() {
		return false;
	}

	public void startLocationUpdates(final String callback, final WCWebView webView) {
		// Check internet connection first
		if(!Reachability.reachabilityViaWifi().isAvailable() && (Reachability.reachabilityViaMobile() == null || !Reachability.reachabilityViaMobile().isAvailable())) {
			webView.call(callback);
			return;
		}

		boolean isGPSEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Check that at least one location provider is enabled
		if (!isGPSEnabled && !isNetworkEnabled) {
			webView.call(callback);
		} else {

			// Only the latest listener is kept, so the one it replaces stops first
			stopLocationUpdates(webView);
			mlocListener = new LocationModuleListener(webView, callback);

			// First get and set a current (would be a bit too long to wait for a GPS fix)
			if (isNetworkEnabled) {
				// Register for location updates
				mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
				if (mlocManager != null) {
	                Log.d(this.getClass().getName(), "Getting location with Network");
	                _location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	            }
			}
			// If GPS services are enabled, also get GPS updates
			if (isGPSEnabled) {
				if (mlocManager != null) {
					Log.d(this.getClass().getName(), "Getting location with GPS");
					// Register for location updates
					mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
				}
			}			
		}
	}

	/**
	 * Unregisters the current listener from all providers but keeps the field set, so a repeated
	 * call just removes it again.
	 */
	public void stopLocationUpdates(final WCWebView webView) {
		if (mlocListener != null) {
			mlocManager.removeUpdates(mlocListener);
		}
	}


	/**
	 * One is created per startLocationUpdates call; it binds the web view and the callback name
	 * that each fix is reported to.
	 */
	public class LocationModuleListener implements LocationListener {
		
		private WCWebView _webView;
		private String _callback;
				
		public LocationModuleListener(WCWebView webView, String callback) {
			 _webView = webView;
			 _callback = callback;
		}

		public void onLocationChanged(Location loc) {
			// Calling the WC callback to return the results.
			JSONObject data = new JSONObject();
			try {
				data.put("latitude", loc.getLatitude());
				data.put("longitude", loc.getLongitude());
				
				Geocoder geoCoder = new Geocoder(ContextUtils.getInstance().getApplicationContext(), Locale.getDefault());
				// Asks for at most one address; a geocoder failure jumps to the catch block.
				List<Address> addresses = geoCoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 
				        1);
				
				JSONObject address = new JSONObject();				
				JSONObject placemark = new JSONObject();
				// Only non-null fields are written; the thoroughfare fills both Name and
				// Thoroughfare, and the locality fills City in address and city in placemark.
				if(addresses != null && addresses.size() > 0) {
				    Address result = addresses.get(0);
					if(result.getThoroughfare() != null) {
						address.put("Name", result.getThoroughfare());
						address.put("Thoroughfare", result.getThoroughfare());
					}
					if(result.getPostalCode() != null) {
						address.put("ZIP", result.getPostalCode());
					}
					if(result.getLocality() != null) {
						address.put("City", result.getLocality());
						placemark.put("city", result.getLocality());
					}
				}
				placemark.put("address", address);
				data.put("placemark", placemark);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			
			_webView.call(_callback, data.toString());
			
		}

		/**
		 * Shows an error alert on the current activity when a provider is turned off; its negative
		 * button calls the callback with no argument, and the listener stays registered.
		 */
		public void onProviderDisabled(String provider){
			AlertDialog.Builder alertbox =  new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
			alertbox.setTitle("Error");
			alertbox.setMessage("Locatievoorzieningen zijn uitgeschakeld. Schakel deze in bij instellingen.");
			alertbox.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int select) {
			        _webView.call(_callback);
			    }
			});
			alertbox.show();
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

}
