/*
 * After a one-second pause, reads tc.html from the app assets, converts it with Html.fromHtml, and
 * posts the result to the text view through TcSetTextRunnable.
 */
package com.selmetia.ui;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.selmetia.util.StreamUtil;

class TcLoadRunnable implements Runnable {
	
	final TCScreen screen;

	TcLoadRunnable(TCScreen screen, TextView tv) {
		this.screen = screen;
		this.textView = tv;
	}

	public void run() {
		try {
			Thread.sleep(1000);
			String text = StreamUtil.readStream(screen.getAssets().open(
					"tc.html"));
			
			Spanned spanned = Html.fromHtml(text);
			
			textView.post(new TcSetTextRunnable(this, textView, spanned));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final TextView textView;

	
}
