/*
 * Finishes the settings screen, after a log line, whenever this receiver gets a broadcast. It does
 * not look at the intent.
 */
package com.selmetia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmetia.util.Logger;

class SettingsFinishReceiver extends BroadcastReceiver{
	
	final SettingScreen screen;
	
	SettingsFinishReceiver(SettingScreen screen){
		this.screen = screen;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.logInfo("killing settings");
		screen.finish();
	}
}
