/*
 * Keeps one process-wide tracker that registers a listener with the Android LocationManager,
 * stores each fix's latitude and longitude as strings in Prefs, and sends them as an
 * updatelocation request through ApiRequests. startUpdates chooses interval and distance from a
 * mode, clears any earlier registration, then registers with the network provider or, failing
 * that, GPS, and saves that provider's last known fix. sendLocation reads the coordinates back
 * from Prefs, so a null fix resends the previously stored values. stopUpdates drops the listener,
 * so the next startUpdates builds a new one.
 */
package com.selmetia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.selmetia.HowfarApplication;
import com.selmetia.network.ApiRequests;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;

public class LocationTracker {
	/**
	 * Created lazily by getInstance; the private constructor leaves both other fields null until
	 * startUpdates fills them.
	 */
	private static LocationTracker instance=null;
	private LocationUpdateListener locationListener;
	private LocationManager locationManager;

	public static LocationTracker getInstance() {
		if (instance == null) {
			instance = new LocationTracker();
		}
		return instance;
	}

	private LocationTracker() {
		
	}

	public void stopUpdates() {
		if (locationManager != null && locationListener != null) {
		  locationManager.removeUpdates(locationListener);
		}
		// Cleared even when nothing was registered, so the next startUpdates always builds a fresh
		// listener.
		locationListener = null;
	}

	public void startUpdates(int mode) {
		Logger.logInfo("Registering for location updates");
		long locationTime;
		float locationRadius;
		boolean networkProviderFound = false;
		boolean gpsFound = false;
		// mode 3482: every 10 minutes / 100 m; any other mode: hourly / 500 m
		if (mode == 3482) {
			locationTime = 600000L;
			locationRadius = 100.0F;
		} else {
			locationTime = 3600000L;
			locationRadius = 500.0F;
		}
		if (locationManager == null) {
			locationManager = (LocationManager) HowfarApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
		}
		if (locationListener == null) {
			locationListener = new LocationUpdateListener(this);
		}
		Location mycurlocation = null;
		if(locationManager != null) {
			// Drops the previous registration so the new interval and radius replace it.
			locationManager.removeUpdates(locationListener);
			try {
				networkProviderFound = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			try {
				// GPS is only checked when the network provider is off or its check threw, so at
				// most one provider is registered.
				if (!networkProviderFound) {
					gpsFound = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}
			} catch(Exception ex) {
			
			}
			if (networkProviderFound)  {
				Logger.logInfo("Registering for network location updates");
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationTime, locationRadius, locationListener);
				mycurlocation=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (gpsFound) {
				Logger.logInfo("Registering for gps location updates");
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationTime, locationRadius, locationListener);
				mycurlocation=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			// With neither provider enabled the location stays null and nothing is stored.
			consumeLocation(mycurlocation);
		} else {
			Logger.logInfo("loc provider is null");
		}
	}

	private void consumeLocation(Location location) {
		Logger.logInfo("Consuming location");
		if (location != null) {
			Logger.logInfo("<<<<Location found>>>>");
			Logger.logInfo(""+ location.getLatitude() + "-" + location.getLongitude());
			Prefs.putString("latitude", String.valueOf(location.getLatitude()));
			Prefs.putString("longitude", String.valueOf(location.getLongitude()));
		}
	}
	
	/**
	 * Stores the new fix through consumeLocation and sends it.
	 */
	final void sendLocation(Location location) {
		consumeLocation(location);
		Bundle params = new Bundle();
		params.putString("api", "updatelocation");
		params.putString("lat", Prefs.getString("latitude",""));
		params.putString("long",Prefs.getString("longitude",""));
		ApiRequests.sendRequestForCurrentUser(params, null, false);
	}

}
