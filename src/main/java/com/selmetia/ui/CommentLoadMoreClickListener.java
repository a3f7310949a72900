/*
 * Loads more comments when tapped. Taps are ignored while the activity's loader animation is
 * playing, so loads do not overlap.
 */
package com.selmetia.ui;

import android.view.View;

class CommentLoadMoreClickListener implements View.OnClickListener {
	
	final CommentsActivity activity;
	
	CommentLoadMoreClickListener(CommentsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		if (!activity.loader.isPlaying()) {
			activity.loadComments();
		}
	}
}
