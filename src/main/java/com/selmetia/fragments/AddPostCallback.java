/*
 * Handles the server reply to the add-post request that ProfileFragment.submitPost sends. When the
 * success flag is 1, it confirms with a toast, clears the message box and the preview, and reloads
 * the timeline so the new post shows.
 */
package com.selmetia.fragments;

import android.widget.Toast;

import com.selmetia.R;
import com.selmetia.listners.ApiResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

class AddPostCallback implements ApiResponseListener {
	final ProfileFragment fragment;
	AddPostCallback(ProfileFragment profileFragment) {
		this.fragment = profileFragment;
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onResponse(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			// optInt gives 0 when the key is missing or not numeric, so only an explicit 1 counts
			// as success.
			String success = obj.optInt("success") + "";
			if (success.equals("1")) {
				Toast.makeText(fragment.getActivity(), "Post Success",
						Toast.LENGTH_SHORT).show();
				fragment.messageInput.setText("");
				// Resetting photoPath keeps the next post from sending this image again.
				fragment.photoPath = null;
				fragment.uploadPreview.setImageResource(R.drawable.add_picture_friend_profile);
				fragment.loadTimeline();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
