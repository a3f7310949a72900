/*
 * Dismisses the dialog whichever button is clicked, and takes no other action.
 */
package com.selmetia.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	
	final HomeScreen home;
	
	DismissDialogListener(HomeScreen home){
		this.home=home;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
	}
	
}
