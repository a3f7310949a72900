package com.selmetia.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Registered by LocationTracker; each fix it is given is sent to the server through the tracker.
 */
class LocationUpdateListener implements LocationListener {

	final LocationTracker tracker;

	LocationUpdateListener(LocationTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void onLocationChanged(Location location) {
		tracker.sendLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
