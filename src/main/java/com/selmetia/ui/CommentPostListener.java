/*
 * Handles the reply to posting a comment. Both callbacks clear the loading flag and refresh the
 * loader. A reply also appends a local Comment built from the typed text and the saved user prefs,
 * clears the input, and writes the post parsed from the reply into the cached posts table.
 */
package com.selmetia.ui;

import android.content.ContentValues;
import android.widget.Toast;

import com.selmetia.R;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.Comment;
import com.selmetia.model.Post;
import com.selmetia.network.HttpHelper;
import com.selmetia.util.Helpers;
import com.selmetia.util.Prefs;
import com.selmetia.db.HowfarDatabaseHelper;

class CommentPostListener implements ApiResponseListener{

	final CommentsActivity activity;
	/**
	 * The typed text; the local Comment takes its text from here, not from the reply.
	 */
	private final String text;
	
	CommentPostListener(CommentsActivity activity, String text){
		this.activity = activity;
		this.text = text;
	}
	
	/**
	 * onComplete and onResponse both clear the loading flag and update the loader.
	 */
	@Override
	public void onComplete() {
		activity.loading = false;
		activity.updateLoader();
	}

	@Override
	public void onResponse(String responseString) {
		activity.loading = false;
		activity.updateLoader();
		// Once the activity is finishing, the toast, the list update and the database write are
		// all skipped.
		if (!activity.isFinishing()) {
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.toast_comment_posted_successfully), Toast.LENGTH_SHORT).show();
			// The parsed post must not be null, since its pageNumber and id are read below.
			Post post = HttpHelper.parsePost(responseString);
			Comment c = new Comment();
			// The name falls back to "NAME" and the username and picture to "" when the prefs are
			// unset.
			c.name = Prefs.getString(activity.getApplicationContext(), "username",
					"NAME");
			c.text = text;
			c.username = Prefs.getString(activity.getApplicationContext(), "user-name",
					"");
			// This timestamp is in seconds, while the cached row below is stamped in milliseconds.
			c.timestamp = System.currentTimeMillis() / 1000;
			c.picture = Prefs.getString(activity.getApplicationContext(), "user-image", "");
			activity.comments.add(c);
			activity.commentAdapter.notifyDataSetChanged();
			activity.commentEdit.setText("");
			
			// Overwrites the cached row whose post_id matches the parsed post, stamped in
			// milliseconds. The reply names no page, so the row keeps its own.
			ContentValues values = Helpers.postToValues(post, System.currentTimeMillis(), post.pageNumber);
			values.remove("post_page_number");
			HowfarDatabaseHelper
					.getInstance(activity.getApplicationContext())
					.updateByColumn(
							"tb_app_posts",
							values,
							"post_id",
                            String.valueOf(post.id));
		}
	}
}
