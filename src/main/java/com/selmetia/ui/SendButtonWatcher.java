package com.selmetia.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Watches the chat field: while it holds text other than blanks the send button shows, otherwise
 * the attach button shows in its place.
 */
class SendButtonWatcher implements TextWatcher {

	final ChatScreen screen;
	private final TextView sendButton;
	private final ImageView fileButton;

	SendButtonWatcher(ChatScreen screen, TextView sendButton, ImageView fileButton) {
		this.screen = screen;
		this.sendButton = sendButton;
		this.fileButton = fileButton;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		boolean hasText = s.toString().trim().length() > 0;
		sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
		fileButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
	}
}
