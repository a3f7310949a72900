/*
 * Runs on the view's thread to set the loaded terms text, then clears the terms screen's loading
 * flag and refreshes its loader.
 */
package com.selmetia.ui;

import android.text.Spanned;
import android.widget.TextView;

class TcSetTextRunnable implements Runnable {

	final TcLoadRunnable loader;
	
	TcSetTextRunnable(TcLoadRunnable loader, TextView textView, Spanned spanned) {
		this.loader = loader;
		this.textView = textView;
		this.spanned = spanned;
	}

	public void run() {
		textView.setText(spanned);
		// Reaches the screen through the loader that posted this runnable.
		loader.screen.loading = false;
		loader.screen.updateLoader();
	}

	private final TextView textView;
	private final Spanned spanned;
}
