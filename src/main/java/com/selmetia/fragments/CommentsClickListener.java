/*
 * Opens CommentsActivity for one post when its comment-count label is tapped. It passes the post
 * id as a string and a flag set to false for opening the profile.
 */
package com.selmetia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetia.model.Post;
import com.selmetia.ui.CommentsActivity;

class CommentsClickListener implements View.OnClickListener {
	final ProfileFragment fragment;
	private final Post post;

	CommentsClickListener(ProfileFragment profileFragment, Post post) {
		this.fragment = profileFragment;
		this.post = post;
	}

	@Override
	public void onClick(View view) {
		Intent i = new Intent(fragment.activity, CommentsActivity.class);
		Bundle args = new Bundle();
		args.putString("key-post-id", post.id + "");
		args.putBoolean("key-open-profile", false);
		i.putExtras(args);
		fragment.activity.startActivity(i);
	}
}
