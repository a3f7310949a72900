/*
 * Tap handler for a post author's picture. Through profileListener, it asks the host activity to
 * open that author's profile, unless the author is the user this profile already shows (compared
 * ignoring case).
 */
package com.selmetia.fragments;

import android.view.View;

import com.selmetia.model.Post;

class PostAuthorClickListener implements View.OnClickListener {
	final ProfileFragment fragment;

	PostAuthorClickListener(ProfileFragment profileFragment, Post post) {
		this.fragment = profileFragment;
		this.post = post;
	}

	private final Post post;

	@Override
	public void onClick(View v) {
		if (fragment.profileListener != null && !post.userNumber.equalsIgnoreCase(
				fragment.friendUsername)) {
			fragment.profileListener.onItemAction(post.userNumber);
		}
	}
}
