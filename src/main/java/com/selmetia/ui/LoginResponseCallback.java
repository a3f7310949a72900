/*
 * Shows the server's error description as a toast for every reply, whatever the reply says about
 * success.
 */
package com.selmetia.ui;

import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.ToastUtil;

import org.json.JSONObject;

class LoginResponseCallback implements ApiResponseListener {
	final LoginScreen screen;

	LoginResponseCallback(LoginScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onResponse(String response) {
		try {
			JSONObject resObject = new JSONObject(response);
			// optString returns an empty string for a missing key, so a reply without
			// "errorDescription" shows an empty toast.
			String msg = resObject.optString("errorDescription");

			ToastUtil.showToast(screen, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
