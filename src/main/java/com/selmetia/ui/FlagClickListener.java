package com.selmetia.ui;

import android.os.Bundle;
import android.view.View;

import com.selmetia.network.ApiRequests;

/**
 * Click listener which dismisses the dialog and flags the selected user or post
 * */

class FlagClickListener implements View.OnClickListener {
	final HomeScreen home;

	FlagClickListener(HomeScreen home) {
		this.home = home;
	}

	@Override
	public void onClick(View v) {
		if (home.dialog != null && home.dialog.isShowing()) {
			home.dialog.dismiss();
		}
		Bundle params = new Bundle();
		// isUserFlag chooses between flagging the post's author by userId and the post itself by
		// postId. Both read selectedPost, which must be set.
		if (home.isUserFlag) {
			params.putString("api", "flaguser");
			params.putString("user", "" + home.selectedPost.userId);
		} else {
			params.putString("api", "flagpost");
			params.putString("postid", "" + home.selectedPost.id);
		}

		// The reply goes to the home screen's flagResponseListener.
		ApiRequests.sendAuthRequest(home, params,
				home.flagResponseListener, true);
	}
}
