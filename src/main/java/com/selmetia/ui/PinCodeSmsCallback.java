/*
 * Handles the reply to an SMS PIN code request: a toast confirms sending when success is 1; any
 * other value does nothing.
 */
package com.selmetia.ui;

import com.selmetia.R;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.ToastUtil;

import org.json.JSONObject;

class PinCodeSmsCallback implements ApiResponseListener{
	
	final PinCodeScreen screen;
	
	PinCodeSmsCallback(PinCodeScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void onComplete() {
		
	}

	@Override
	public void onResponse(String responseString) {
		try {
			JSONObject jobj = new JSONObject(responseString);
			
			if (jobj.optInt("success") == 1) {
				ToastUtil.showToast(screen, screen.getString(R.string.toast_sms_sent_successfully));
			}
			
		}catch(Exception e) {
			// Parse failures are only printed, and the user sees no message.
			e.printStackTrace();
		}
	}
}
