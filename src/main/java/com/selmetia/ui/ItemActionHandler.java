package com.selmetia.ui;

import android.view.View;

import com.selmetia.listners.ExecuteListener;
import com.selmetia.model.Post;

/**
 * Implemented by screens that act on a chosen list item. bindItem receives the view and post, and
 * onItemAction receives a user's number.
 */
public interface ItemActionHandler {
	void onItemAction(String userNumber);

	void bindItem(View anchor, Post post,
			ExecuteListener callback);
}
