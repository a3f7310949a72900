package com.selmetia.ui;

import android.view.View;

/**
 * Avatar tap handler: offers camera or gallery for a new picture.
 */
class ProfileSaveClickListener implements View.OnClickListener {
	
	final EditProfileScreen screen;

	ProfileSaveClickListener(EditProfileScreen screen){
		this.screen = screen;
	}
	
	public void onClick(View v) {

		screen.showPickSourceDialog();
	}
}
