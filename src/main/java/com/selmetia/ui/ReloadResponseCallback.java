/*
 * Runs the home screen's postCallback, if one is set, for any reply; the response text is never
 * parsed.
 */
package com.selmetia.ui;

import com.selmetia.listners.ApiResponseListener;

class ReloadResponseCallback implements ApiResponseListener {
	final HomeScreen home;

	ReloadResponseCallback(HomeScreen home) {
		this.home = home;
	}

	@Override
	public void onComplete() {

	}

	@Override
	public void onResponse(String response) {
		if (home.postCallback != null)
			home.postCallback.execute();

	}

}
