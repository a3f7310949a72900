/*
 * Forwards a tap on a post's more-options icon to the host activity's bindItem, together with the
 * tapped view, the post and the fragment. It does nothing while no listener is set.
 */
package com.selmetia.fragments;

import android.view.View;

import com.selmetia.model.Post;

class PostMoreOptionsListener implements View.OnClickListener {
	PostMoreOptionsListener(ProfileFragment fragment, Post post) {
		this.fragment = fragment;
		this.post = post;
	}

	final ProfileFragment fragment;
	private final Post post;

	@Override
	public void onClick(View v) {
		if(fragment.profileListener!=null)
		fragment.profileListener.bindItem(v, post,fragment);
	}
}
