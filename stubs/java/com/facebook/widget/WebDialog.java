/*
 * stubs/: plain stand-in of the Facebook SDK 3 WebDialog (no web page is loaded). Only the members
 * the app calls: a dialog naming the action it stands for; closing it reports a
 * FacebookOperationCanceledException to the OnCompleteListener.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog implements DialogInterface.OnCancelListener {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {

		private final Context context;
		private final String action;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, listener);
		}
	}

	private final OnCompleteListener listener;

	private WebDialog(Context context, String action, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
		TextView text = new TextView(context);
		text.setText("Facebook " + action + " is not available");
		setContentView(text);
		setOnCancelListener(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null) {
			listener.onComplete(null, new FacebookOperationCanceledException("closed"));
		}
	}
}
