/*
 * Refreshes the home screen's notification count whenever this receiver gets a broadcast.
 */
package com.selmetia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmetia.util.Logger;

/**
 * Broadcast receiver to receive broadcasts for notification updates
 * */

class HomeReceiver extends BroadcastReceiver {
	final HomeScreen home;

	HomeReceiver(HomeScreen home) {
		this.home = home;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logInfo("broadcast received::updateNotifications");
		// The intent's contents are not read, so every broadcast delivered here triggers the
		// refresh.
		home.updateNotificationCount();
	}
}
