package com.selmetia.ui;

import android.view.View;
import android.widget.ProgressBar;

class ProgressVisibilityRunnable implements Runnable{

	final ChatScreen screen;
	
	ProgressVisibilityRunnable(ChatScreen screen, ProgressBar progressBar) {
		this.screen = screen;
		this.progressBar = progressBar;
	}
	
	public void run() {
		// Shows the progress bar until the XMPP connection reports connected, then hides it.
		if (screen.xmppConnection.isConnected()) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	private final ProgressBar progressBar;
}
