/*
 * Copies the dial code of the country chosen in the signup spinner into the given text field.
 */
package com.selmetia.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

class SpinnerItemSelectListener implements AdapterView.OnItemSelectedListener{

	final SignupScreen screen;
	private final EditText textField;
	
	SpinnerItemSelectListener(SignupScreen screen, EditText textField){
		this.screen = screen;
		this.textField = textField;
	}
	
	public void onItemSelected(AdapterView<?> parent,
			View view, int position, long id) {

		// position indexes screen.countries directly, so the list must be in the same order as the
		// spinner's items.
		String dialCode = screen.countries.get(position).dialCode;
		textField.setText(dialCode);
	}

	/**
	 * Clearing the selection leaves the last code in the field.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}

}
