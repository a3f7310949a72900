/*
 * Verifies a code sent by SMS to a phone number and then logs the user in. The number comes from
 * the starting intent and is made to start with "+". An SMS receiver is registered while the
 * screen lives, and the user can also type the code and press next. A "verifysms" reply with
 * success 1 stores credentials and the session, starts location and GCM registration, normalizes
 * contact numbers and moves on to InitialSetupScreen.
 */
package com.selmetia.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.selmetia.GCMIntentService;
import com.selmetia.R;
import com.selmetia.contacts.ContactSync;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.location.LocationService;
import com.selmetia.network.ApiRequests;
import com.selmetia.util.Prefs;
import com.selmetia.util.ToastUtil;

import org.json.JSONObject;

public class PinCodeScreen extends ActionBarActivity implements
		ApiResponseListener {

	String number = "";
	String pin = "";
	public static String keyNumber = "key-number";
	EditText pinField = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, where a failure to unregister is only
	 * logged.
	 */
	private BroadcastReceiver smsReceiver = new SmsCodeReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_verify_pin);
		getSupportActionBar().hide();

		IntentFilter inFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The highest priority puts this receiver among the first to get an incoming SMS
		// broadcast.
		inFilter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(smsReceiver, inFilter);

		pinField = (EditText) findViewById(R.id.idetPinCode);
		Bundle bundle = getIntent().getExtras();
		// The screen must be started with extras holding keyNumber; that number is used for
		// resends, verification and the stored user name.
		number = bundle.getString(keyNumber);
		if (!number.startsWith("+")) {
			number = "+" + number;
		}
		TextView txtNumber = (TextView) findViewById(R.id.idTypeurNumber);

		txtNumber.setText(getString(R.string.hf_sms_sent_to_number, number));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(smsReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClickResendPin(View view) {
		Bundle data = new Bundle();
		data.putString("api", "sendsms");
		data.putString("username", number);
		ApiRequests.sendRequest(this, data, new PinCodeSmsCallback(this), true);
	}

	public void onClickNext(View view) {

		pin = pinField.getText().toString();
		// Codes shorter than four characters are rejected locally; longer ones are sent exactly as
		// typed.
		if (pin.length() < 4) {
			ToastUtil.showToast(this, getString(R.string.toast_pin_is_empty));
		} else {
			Bundle data = new Bundle();
			data.putString("api", "verifysms");
			data.putString("username", number);
			data.putString("pin", pin);
			ApiRequests.sendPlainRequest(this, data, this, true);
		}
	}

	@Override
	public void onResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			int success = json.optInt("success");
			// Any other success value, or a body that is not JSON, leaves the user on this screen
			// with no message.
			if (success == 1) {
				Prefs.putBoolean(this, "user-logged-in", true);
				Prefs.putString(this, "pin", pin);
				// cut off + symbol at start.
				Prefs.putString(this, "user-name",
						number.startsWith("+") ? number.substring(1) : number);
				// The session id is taken from "sessionid" if present, otherwise from
				// "session_id"; optString gives "" when neither exists.
				if(json.has("sessionid"))
					Prefs.putString(this, "session-id", json.optString("sessionid"));
				else
					Prefs.putString(this, "session-id", json.optString("session_id"));
				//start location service.
				startService(new Intent(this, LocationService.class));
				//Registration with GCM server
				GCMRegistrar.register(this,
						GCMIntentService.senderId);
				ContactSync.updateLocalNumbersE164();
				// If the screen closed while the reply was pending, the credentials are still
				// saved but no new screen is opened.
				if (isFinishing()) {
					return;
				}
				startActivity(new Intent(getApplicationContext(),
						InitialSetupScreen.class));
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete() {

	}
}
