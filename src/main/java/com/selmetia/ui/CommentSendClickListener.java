/*
 * Posts the trimmed text from the comment box, and ignores the tap when only whitespace was typed.
 */
package com.selmetia.ui;

import android.view.View;

class CommentSendClickListener implements View.OnClickListener {
	
	final CommentsActivity activity;

	CommentSendClickListener(CommentsActivity activity){
		this.activity = activity;
	}
	
	public void onClick(View v) {
		String message = activity.commentEdit.getText().toString().trim();
		if (message.length() > 0) {
			activity.postComment(message);
		}
	}
	
}
