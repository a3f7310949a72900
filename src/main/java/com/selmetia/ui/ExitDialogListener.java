package com.selmetia.ui;

import android.content.DialogInterface;

/**
 * Button listener for the exit dialog, which closes the home screen on clicking
 * */

class ExitDialogListener implements DialogInterface.OnClickListener {
	final HomeScreen home;

	ExitDialogListener(HomeScreen home) {
		this.home = home;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog is dismissed before finishing, so it does not outlive the activity.
		dialog.dismiss();
		home.finish();
	}
}
