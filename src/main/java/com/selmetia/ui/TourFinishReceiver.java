/*
 * Finishes the tour screen whenever this receiver gets a broadcast, without reading the intent.
 */
package com.selmetia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TourFinishReceiver extends BroadcastReceiver{
	
	final TourScreen screen;
	
	TourFinishReceiver(TourScreen screen){
		this.screen = screen;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		screen.finish();
	}

}
