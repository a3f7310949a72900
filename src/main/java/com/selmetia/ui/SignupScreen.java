/*
 * Phone-number signup screen. onCreate loads the country list from an asset file, then guesses the
 * user's country and preselects it in a spinner. onClickNext builds the number and saves the
 * dialling code. It then sends a "sendsms" request with this screen as the listener. On a
 * successful reply, onResponse opens the login or PIN screen with the number and finishes this
 * screen. onComplete shows a failure toast. The overrides at the end call super and add only a log
 * line.
 */
package com.selmetia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.selmetia.R;
import com.selmetia.adapter.SpinnerItemAdapter;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.ContactData;
import com.selmetia.network.ApiRequests;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;
import com.selmetia.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupScreen extends ActionBarActivity implements
		ApiResponseListener {

	/**
	 * Filled in asset-file order by loadCountries. Spinner positions match list indexes because
	 * the adapter is built on this list.
	 */
	ArrayList<ContactData> countries = new ArrayList<ContactData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_get_number);
		getSupportActionBar().hide();

		// Must run before detectCountry, since that call builds the spinner from this list and
		// searches it for the detected country.
		loadCountries();
		detectCountry();
	}

	private void detectCountry() {
		// Defaults to "ng". CDMA phones become null and GSM phones use the network ISO code; other
		// phone types keep the default.
		String country = "ng";
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		switch (telephonyManager.getPhoneType()) {

		case TelephonyManager.PHONE_TYPE_CDMA:
			country = null;
			break;

		case TelephonyManager.PHONE_TYPE_GSM:
			country = telephonyManager.getNetworkCountryIso();
			break;

		}

		// Both the CDMA case and an empty ISO code from GSM end up as "ng".
		if (country == null || country.length() == 0)
			country = "ng";

		Logger.logInfo("Found Country:" + country);
		setupCountrySpinner(country);
	}

	private void loadCountries() {
		String data = Helpers.readAssetFile("countrylist.json");
		try {

			// A parse failure is caught below. Countries added before the bad entry stay in the
			// list and the rest are lost.
			JSONArray countryArray = new JSONArray(data);
			for (int i = 0; i < countryArray.length(); i++) {
				JSONObject countryObj = countryArray.getJSONObject(i);
				ContactData country = new ContactData();
				// optString yields "" for a missing key, so countryCode is never null when
				// findCountryIndex compares it.
				country.countryCode = countryObj.optString("iso");
				country.name = countryObj.optString("name");
				country.dialCode = countryObj.optString("code");
				countries.add(country);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupCountrySpinner(String country) {
		final EditText etCountryCode = (EditText) findViewById(R.id.idetCountryCode);
		Spinner spCountries = (Spinner) findViewById(R.id.idspCountries);
		SpinnerItemAdapter spAdapter = new SpinnerItemAdapter(
				getApplicationContext(), countries);
		spCountries.setAdapter(spAdapter);
		spCountries.setOnItemSelectedListener(new SpinnerItemSelectListener(
				this, etCountryCode));
		// An unmatched country selects position 0, the first country in the list.
		spCountries.setSelection(findCountryIndex(country));
	}

	/**
	 * Returns the first index whose ISO code equals the argument, ignoring case. Returns 0 when
	 * nothing matches or the list is empty.
	 */
	private int findCountryIndex(String country) {
		int index = 0;
		for (int i = 0; i < countries.size(); i++) {
			ContactData item = countries.get(i);
			// The comparison ignores case, so "NG" from the telephony service matches "ng".
			if (item.countryCode.equalsIgnoreCase(country)) {
				index = i;
				break;
			}
		}
		return index;
	}

	public void onClickNext(View view) {
		EditText etCountryCode = (EditText) findViewById(R.id.idetCountryCode);
		EditText etCountryNumber = (EditText) findViewById(R.id.idetCountryNumber);
		String code = etCountryCode.getText().toString();
		String number = etCountryNumber.getText().toString();
		// Strips every leading zero. For example "00803" becomes "803", and "000" becomes "".
		while (number.startsWith("0")) {
			number = number.substring(1);
		}

		// Only one leading "+" is removed. The result is what gets saved and sent as "cc".
		if (code.startsWith("+"))
			code = code.substring(1);
		// This uses the code field's text as typed, not the trimmed code. "+234" with "0803" gives
		// cc "234" and fullNumber "+234803".
		fullNumber = etCountryCode.getText().toString() + number;
		Prefs.putString("country-code", code);
		Bundle params = new Bundle();
		params.putString("api", "sendsms");
		params.putString("username", fullNumber);
		params.putString("cc", code);

		ApiRequests.sendRequest(this, params, this, true);
	}

	/**
	 * Set by onClickNext and read in onResponse to pass the number to the next screen. It stays ""
	 * until a request is sent.
	 */
	String fullNumber = "";

	@Override
	public void onComplete() {
		ToastUtil.showToast(this,
				getString(R.string.toast_unable_to_process_request));
	}

	@Override
	public void onResponse(String response) {
		// A reply that arrives after the screen started finishing is ignored.
		if (!isFinishing()) {
			try {
				JSONObject resObject = new JSONObject(response);
				// A reply without success 1 does nothing here: no toast and no navigation.
				if (resObject.optInt("success") == 1) {
					ToastUtil
							.showToast(this,
									getString(R.string.toast_sms_sent_successfully));
					// A missing "isAlreadyUser" reads as false and leads to the PIN screen.
					if (resObject.optBoolean("isAlreadyUser")) {
						Bundle params = new Bundle();
						params.putString(LoginScreen.keyNumber,
								fullNumber);
						startActivity(new Intent(getApplicationContext(),
								LoginScreen.class).putExtras(params));
					} else {
						Bundle params = new Bundle();
						params.putString(PinCodeScreen.keyNumber,
								fullNumber);
						startActivity(new Intent(getApplicationContext(),
								PinCodeScreen.class).putExtras(params));
					}
					// Finishing after either start removes this screen, so going back from the
					// next screen does not return here.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This and the overrides below it call the superclass unchanged and add only a log line.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Logger.logInfo("Registration:onBackPressed");
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		Logger.logInfo("Registration:onApplyThemeResource");
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Logger.logInfo("Registration:onAttachedToWindow");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.logInfo("Registration:onConfigurationChanged");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Logger.logInfo("Registration:onCreateContextMenu");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logInfo("Registration:onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Logger.logInfo("Registration:onPrepareOptionsMenu");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
		Logger.logInfo("Registration:onWindowAttributesChanged");
	}

}
