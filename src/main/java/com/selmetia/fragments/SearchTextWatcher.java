/*
 * After every edit, passes the invite screen's search text, trimmed, to its contact list's
 * filterContacts.
 */
package com.selmetia.fragments;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
	final InviteFragment frag;

	SearchTextWatcher(InviteFragment inviteFragment) {
		frag = inviteFragment;
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Empty or whitespace-only text lists all contacts again.
		String text = s.toString().trim();
		// Edits made while the invite screen has no contact list are ignored.
		if (frag.contactsFragment != null) {
			frag.contactsFragment.filterContacts(text);
		}
	}
}
