/*
 * Broadcast receiver that rebuilds the home screen's chat thread list through populateChatThreads
 * whenever it is called. It does not read the intent's action or extras.
 */
package com.selmetia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmetia.util.Logger;

class ChatThreadsUpdateReceiver extends BroadcastReceiver {

	final HomeScreen screen;
	
	ChatThreadsUpdateReceiver(HomeScreen screen){
		this.screen = screen;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.logInfo("broadcast received::updateChatThreads");
		screen.populateChatThreads();

	}

}
