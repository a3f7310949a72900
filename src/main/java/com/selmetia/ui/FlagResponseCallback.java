/*
 * Handles the server reply to a flag request. On success it runs the home screen's postCallback if
 * one is set, and otherwise it toasts the server's error description.
 */
package com.selmetia.ui;

import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.ToastUtil;

import org.json.JSONObject;

class FlagResponseCallback implements ApiResponseListener {
	final HomeScreen home;

	FlagResponseCallback(HomeScreen home) {
		this.home = home;
	}

	@Override
	public void onComplete() {

	}

	@Override
	public void onResponse(String response) {
		try {
			JSONObject resObject = new JSONObject(response);
			// A reply without "success" reads as 0 and takes the error branch. A reply that is not
			// JSON is printed and ignored.
			if (resObject.optInt("success") == 1) {
				if (home.postCallback != null)
					home.postCallback.execute();
			} else {
				String msg = resObject.optString("errorDescription");
				ToastUtil.showToast(home, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
