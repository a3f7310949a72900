/*
 * Receives the completion of a Facebook web dialog on the profile setup screen. It reads neither
 * the values bundle nor the screen.
 */
package com.selmetia.ui;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

class WebDialogCompleteListener implements WebDialog.OnCompleteListener{
	
	final ProfileSetupScreen screen;
	
	WebDialogCompleteListener(ProfileSetupScreen screen){
		this.screen = screen;
	}
	
	public void onComplete(Bundle values,
			FacebookException error) {
		// User cancellation is kept apart from other errors.
		if (error != null && !(error instanceof FacebookOperationCanceledException)) {

		}
	}
}
