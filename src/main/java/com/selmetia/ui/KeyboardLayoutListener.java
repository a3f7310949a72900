/*
 * After each layout pass, works out whether the soft keyboard is open by comparing the window's
 * root height with the watched view's height, and stores the answer in the chat screen's
 * keyboardShown flag.
 */
package com.selmetia.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import com.selmetia.util.Logger;

class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final ChatScreen screen;

	KeyboardLayoutListener (ChatScreen screen, View view){
		this.screen = screen;
		this.rootView = view;
	}
	
	
	public void onGlobalLayout() {

		int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

		Logger.logInfo("Height Diff :: " + heightDiff);

		// A gap above 387 pixels counts as shown. For example, root 1920 and view 1200 give 720,
		// shown; 1920 and 1800 give 120, hidden.
		if (heightDiff > 387) {
			// this should mean the keyboard is shown
			screen.keyboardShown = true;
			Logger.logInfo("keyboard shown true");
		} else {
			screen.keyboardShown = false;
			Logger.logInfo("keyboard shown false");
		}
	}
	
	private final View rootView;
}
