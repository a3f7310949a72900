package com.selmetia.ui;

import android.view.View;

class FriendRequestClickListener implements View.OnClickListener{
	
	final FriendRequestScreen screen;
	
	FriendRequestClickListener(FriendRequestScreen screen){
		this.screen = screen;
	}
	
	public void onClick(View v) {
		// Ignores taps while loading; the loading flag is set before sending.
		if(!screen.loader.isPlaying()) {
			screen.loading = true;
			screen.updateLoader();
			screen.loadProfile();
		}
	}
	
}
