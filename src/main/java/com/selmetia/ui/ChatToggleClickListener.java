/*
 * Opens or closes the emoji dialog on the chat screen. Before it opens the dialog, it forces the
 * soft keyboard up if the layout listener reports it hidden.
 */
package com.selmetia.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ChatToggleClickListener implements View.OnClickListener {
	
	final ChatScreen screen;

	ChatToggleClickListener (ChatScreen screen){
		this.screen = screen;
	}
	
	public void onClick(View v) {

		if (!screen.emojiDialog.isShowing()) {

			// The keyboard is forced only when hidden, because toggling an open keyboard would
			// close it.
			if (!screen.keyboardShown) {
				screen.inputMethodManager.toggleSoftInputFromWindow(screen.chatInput.getApplicationWindowToken(),
						InputMethodManager.SHOW_FORCED, 0);
			}
			screen.emojiDialog.show();
		} else {
			screen.emojiDialog.dismiss();
		}
		
	}
}
