/*
 * Opens the chat screen for one chat thread when its view is clicked. It closes the home screen's
 * drawers first, then passes the thread in the intent extras.
 */
package com.selmetia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetia.model.ChatThread;
import com.selmetia.util.Logger;

class ChatOpenListener implements View.OnClickListener {
	final HomeScreen home;

	ChatOpenListener(HomeScreen home, ChatThread thread) {
		this.home = home;
		this.thread = thread;
	}

	private final ChatThread thread;

	@Override
	public void onClick(View v) {
		home.drawerLayout.closeDrawers();
		Logger.logInfo("HomeScreen thread:" + thread.toString());
		Bundle params = new Bundle();
		// putSerializable compiles only because ChatThread is Serializable. The thread is stored
		// under ChatScreen's own key.
		params.putSerializable(ChatScreen.extraThreadKey, thread);
		home.startActivity(new Intent(home.getApplicationContext(),
				ChatScreen.class).putExtras(params));

	}
}
