/*
 * When the positive button is pressed, copies the picker's year into the edit profile age text.
 * The dialog is cancelled for every button.
 */
package com.selmetia.ui;

import android.content.DialogInterface;

class ProfileYearPickListener implements DialogInterface.OnClickListener {
	
	final EditProfileScreen screen;
	
	ProfileYearPickListener(EditProfileScreen screen){
		this.screen = screen;
	}
	
	public void onClick(DialogInterface dialog, int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			int yearOfBirth = screen.agePicker.getValue();
			// Unlike the setup screen's year handler, the value here is not clamped.
			screen.ageText.setText(String.valueOf(yearOfBirth));
		}
		dialog.cancel();
	}
}
