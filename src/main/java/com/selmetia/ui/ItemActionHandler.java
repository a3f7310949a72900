package com.selmetia.ui;

import android.view.View;

import com.selmetia.listners.ExecuteListener;
import com.selmetia.model.Post;

/**
 * Implemented by screens that act on a chosen list item. bindItem receives the view and post, and
 * onItemAction receives an action id.
 */
public interface ItemActionHandler {
	void onItemAction(String actionId);

	void bindItem(View selectedItem, Post chosenThread,
			ExecuteListener cellSelectListener);
}
