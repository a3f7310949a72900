/*
 * On tap, passes the icon, the post captured at bind time and the adapter's view listener to the
 * adapter's ItemActionHandler.
 */
package com.selmetia.adapter;

import android.view.View;

import com.selmetia.model.Post;

class PostMoreClickListener implements View.OnClickListener {

	final PostAdapter adapter;
	private final Post post;

	PostMoreClickListener(final PostAdapter adapter, final Post post) {
		this.adapter = adapter;
		this.post = post;
	}

	@Override
	public void onClick(View v) {
		adapter.postActions.bindItem(v, post, adapter.viewListener);
	}
}
