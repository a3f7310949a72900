/*
 * Opens CommentsActivity for the post captured at bind time, passing its id as a string and
 * setting key-open-profile to true.
 */
package com.selmetia.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetia.model.Post;
import com.selmetia.ui.CommentsActivity;

class PostCommentsClickListener implements View.OnClickListener {

	final PostAdapter adapter;
	private final Post post;

	PostCommentsClickListener(final PostAdapter adapter, final Post post) {
		this.adapter = adapter;
		this.post = post;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(adapter.getAdapterContext(), CommentsActivity.class);
		Bundle b = new Bundle();
		b.putString("key-post-id", post.id + "");
		b.putBoolean("key-open-profile", true);
		intent.putExtras(b);
		// The intent is built from the adapter's context but started from the tapped view's
		// context.
		v.getContext().startActivity(intent);
	}
}
