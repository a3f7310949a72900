/*
 * When the positive button is pressed, takes the picker's year, clamps it to 1900 through 2000,
 * and shows it through the screen's year-of-birth string. Every button cancels the dialog.
 */
package com.selmetia.ui;

import android.content.DialogInterface;

import com.selmetia.R;

class YearOfBirthClickListener implements DialogInterface.OnClickListener {

	final ProfileSetupScreen screen;
	
	YearOfBirthClickListener(ProfileSetupScreen screen){
		this.screen = screen;
	}
	
	public void onClick(DialogInterface dialog, int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			int selectedYear = screen.agePicker.getValue();
			// Out-of-range values move to the nearest bound: 2010 becomes 2000 and 1850 becomes
			// 1900.
			if (selectedYear > 2000) {
				selectedYear = 2000;
			} else if (selectedYear < 1900){
				selectedYear = 1900;
			}
			String year = String.valueOf(selectedYear);
			screen.showAgeText(screen.getString(R.string.hf_year_of_birth, year));
		}
		dialog.cancel();
	}
}
