/*
 * Receives the gettimeline reply requested by ProfileFragment.loadTimeline. It turns the
 * post_object array into Post objects with HttpHelper and redraws the posts list. It then lowers
 * pendingRequests and stops the loader when the count reaches 0.
 */
package com.selmetia.fragments;

import java.util.ArrayList;

import com.selmetia.model.Post;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.network.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TimelineCallback implements ApiResponseListener {
	final ProfileFragment fragment;
	TimelineCallback(ProfileFragment profileFragment) {
		this.fragment = profileFragment;
	}

	@Override
	public void onComplete() {
		fragment.pendingRequests--;
		if (fragment.pendingRequests == 0) {
			fragment.loading = false;
			fragment.updateLoader();
		}
	}

	@Override
	public void onResponse(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			JSONArray postsArray = obj.optJSONArray("post_object");
			// A missing or non-array post_object becomes an empty array, so the list is still
			// redrawn and old rows are cleared.
			if (postsArray == null) {
				postsArray = new JSONArray();
			}
			ArrayList<Post> list = HttpHelper.parsePostList(postsArray);
			fragment.renderPosts(list, fragment.postsContainer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even after a parse failure, so a bad reply still counts as finished.
		fragment.pendingRequests--;
		if (fragment.pendingRequests == 0) {
			fragment.loading = false;
			fragment.updateLoader();
		}
	}

}
