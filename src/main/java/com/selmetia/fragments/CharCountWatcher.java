/*
 * Keeps the share screen's remaining-character counter in step with the post text, showing 160
 * minus the current length after each edit.
 */
package com.selmetia.fragments;

import android.text.Editable;
import android.text.TextWatcher;

class CharCountWatcher implements TextWatcher {
	final SharePostFragment fragment;

	CharCountWatcher(SharePostFragment fragment) {
		this.fragment = fragment;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count){
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
		// A 25-character text shows 135; nothing clamps the value, so past 160 characters it goes
		// negative.
		fragment.charCountView.setText((160 - s.length()) + "");
	}
}
