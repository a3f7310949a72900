/*
 * Dialog button handler for ChatHistory that only dismisses the dialog and changes no state.
 */
package com.selmetia.fragments;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final ChatHistory frag;

	DismissDialogListener(ChatHistory frag) {
		this.frag = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
