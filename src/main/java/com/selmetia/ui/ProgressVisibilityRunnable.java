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
		// Shows the progress bar until the chat helper reports ready, then hides it.
		if (screen.chatHelper.isReady()) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	private final ProgressBar progressBar;
}
