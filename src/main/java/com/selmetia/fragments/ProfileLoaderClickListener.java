/*
 * Makes the action-bar loader a refresh button. When it is not animating, a tap resets
 * pendingRequests to 0 and fetches both profile and timeline again, which brings the count back up
 * to 2.
 */
package com.selmetia.fragments;

import android.view.View;

class ProfileLoaderClickListener implements View.OnClickListener {
	final ProfileFragment fragment;
	ProfileLoaderClickListener(ProfileFragment profileFragment) {
		this.fragment = profileFragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.loaderView.isPlaying()) {
			fragment.loading = true;
			fragment.updateLoader();
			fragment.pendingRequests = 0;
			fragment.loadProfile();
			fragment.loadTimeline();
		}
	}
}
