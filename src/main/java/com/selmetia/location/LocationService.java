/*
 * Service whose start and destroy hooks switch LocationTracker's periodic location updates on and
 * off, logging each step.
 */
package com.selmetia.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selmetia.util.Logger;

public class LocationService extends Service{
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; bind requests get no interface.
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logInfo("******Creating Location Service******");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo("******Starting Location Service******");
		// 3483 selects the hourly / 500 m update mode
		LocationTracker.getInstance().startUpdates(3483);
		// START_STICKY has the system restart the service after it is killed, which calls
		// onStartCommand again and re-registers updates.
		return START_STICKY;
	}
	

	@Override
	public void onDestroy() {
		LocationTracker.getInstance().stopUpdates();
		super.onDestroy();
	}
	
}
