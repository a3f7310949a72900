/*
 * Handles the getprofile reply requested by ProfileFragment.loadProfile. On success it parses the
 * user, stores it in the local database and redraws the profile if the fragment is still on
 * screen. Whatever the outcome, it then lowers pendingRequests and stops the loader at 0.
 */
package com.selmetia.fragments;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.Helpers;

import org.json.JSONObject;

class ProfileCallback implements ApiResponseListener {
	final ProfileFragment fragment;
	ProfileCallback(ProfileFragment profileFragment) {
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
			JSONObject json = new JSONObject(response);
			int success = json.optInt("success");
			if (success == 1) {
				// parse data
				// save response in db
				fragment.profile = Helpers.parseUser(json, fragment.friendUsername);
				// profileLoaded is true once a usable cached row was shown or an earlier reply was
				// stored; it picks an update over a second insert.
				if(fragment.profileLoaded){
					//update in db
					HowfarDatabaseHelper.getInstance().updateProfile(fragment.profile);
				}else{
					HowfarDatabaseHelper.getInstance().insertProfile(fragment.profile);
				}
				fragment.profileLoaded = true;
				// When the fragment is being removed or is hidden, nothing is drawn, but the
				// parsed profile is still stored above.
				if (!fragment.isRemoving() && fragment.isVisible()) {
					fragment.renderProfile();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		fragment.pendingRequests--;
		if (fragment.pendingRequests == 0) {
			fragment.loading = false;
			fragment.updateLoader();
		}
	}
}
