/*
 * Dialog button handler that only dismisses the dialog and leaves the home screen as it is.
 */
package com.selmetia.ui;

import android.content.DialogInterface;

class DismissListener implements android.content.DialogInterface.OnClickListener{
	final HomeScreen screen;
	
	DismissListener(HomeScreen screen){
		this.screen = screen;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
