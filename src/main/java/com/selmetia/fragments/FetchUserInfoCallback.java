/*
 * Receives the userinfo reply that ProfileFragment.loadUserInfo requests for contacts not yet
 * synced. On success it hands the raw JSON to ProfileParser and redraws the favourites strip from
 * the local cache. Like the other callbacks, it lowers the fragment's pendingRequests counter and
 * stops the loader when the counter reaches 0.
 */
package com.selmetia.fragments;

import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.ProfileParser;

import org.json.JSONException;
import org.json.JSONObject;

class FetchUserInfoCallback implements ApiResponseListener {
	final ProfileFragment fragment;
	FetchUserInfoCallback(ProfileFragment profileFragment) {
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
			int success = obj.optInt("success");
			if (success == 1) {
				ProfileParser.syncProfiles(response);
				fragment.showCachedFavourites();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		fragment.pendingRequests--;
		if (fragment.pendingRequests == 0) {
			fragment.loading = false;
			fragment.updateLoader();
		}
	}
}
