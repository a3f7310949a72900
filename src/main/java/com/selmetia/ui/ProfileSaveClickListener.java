package com.selmetia.ui;

import android.view.View;

/**
 * Save button handler; all work is in saveProfile.
 */
class ProfileSaveClickListener implements View.OnClickListener {
	
	final EditProfileScreen screen;

	ProfileSaveClickListener(EditProfileScreen screen){
		this.screen = screen;
	}
	
	public void onClick(View v) {

		screen.saveProfile();
	}
}
