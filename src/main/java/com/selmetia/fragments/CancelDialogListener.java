/*
 * Negative-button handler for FavouritesFragment's confirm dialog; it only dismisses the dialog
 * and changes no state.
 */
package com.selmetia.fragments;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final FavouritesFragment frag;

	CancelDialogListener(FavouritesFragment favouritesFragment) {
		frag = favouritesFragment;
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
	}
}
