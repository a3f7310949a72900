/*
 * Dismisses the crash dialog and then finishes the exception screen without sending any report.
 */
package com.selmetia.ui;

import android.content.DialogInterface;

class CrashDismissListener implements android.content.DialogInterface.OnClickListener{
	
	final HandleExceptionScreen screen;
	
	CrashDismissListener(HandleExceptionScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		screen.finish();
	}
	 
}
