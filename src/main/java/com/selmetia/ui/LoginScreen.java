/*
 * Signs a user in with a phone number and PIN, then prepares local state and routes to the next
 * screen. onClickLogin sends a guest "login" request with this screen as listener. On errorCode 0,
 * onResponse wipes local data if a different user is signing in, stores the session and profile
 * fields in Prefs, and calls onLoginSuccess. That starts GCM registration, location updates and
 * number normalization, then opens the app at once or first runs a contact sync on
 * LoginSyncThread. Forgot-password sends "sendsms" through a separate listener.
 */
package com.selmetia.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.selmetia.GCMIntentService;
import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.contacts.ContactSync;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.location.LocationTracker;
import com.selmetia.model.UserInfo;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.util.PhoneEncoder;
import com.selmetia.util.Prefs;
import com.selmetia.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends ActionBarActivity implements
		ApiResponseListener {

	/**
	 * A separate listener, so "sendsms" replies are not handled as login replies by onResponse.
	 */
	ApiResponseListener forgotPasswordListener = new LoginResponseCallback(this);
	/**
	 * Extra key a caller can use to prefill the number field.
	 */
	public static String keyNumber = "key-number";
	private EditText usernameField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getSupportActionBar().hide();
		usernameField = (EditText) findViewById(R.id.id_login_et_username);
		passwordField = (EditText) findViewById(R.id.id_login_et_password);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(keyNumber)) {
			String number = bundle.getString(keyNumber);
			usernameField.setText(number);
		}
		// In test mode both fields are overwritten with fixed values, even when a number was
		// passed in.
		if(HowfarApplication.inTestMode) {
			usernameField.setText("+10000000001");
			passwordField.setText("1111");
		} 
	}

	public void onClickRegister(View view) {
		startActivity(new Intent(getApplicationContext(), SignupScreen.class));
		finish();
	}

	public void onClickLogin(View view) {
		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString().trim();
		// Both values are trimmed first, so input made only of spaces counts as empty and shows a
		// toast instead of sending.
		if (AppConfig.isNotEmpty(username) && AppConfig.isNotEmpty(password)) {
			Bundle data = new Bundle();
			data.putString("username", username);
			data.putString("pin", password);
			data.putString("api", "login");
			ApiRequests.sendGuestRequest(view.getContext(), data, this, true);
		} else {
			ToastUtil.showToast(this,
					getString(R.string.toast_username_or_password_empty));
		}
	}

	@Override
	public void onResponse(String response) {

		try {
			JSONObject json = new JSONObject(response);

			// optInt returns 0 when "errorCode" is absent, so a reply without that key also takes
			// the success path.
			if (json.optInt("errorCode") == 0) {
				// ========== write into prefs====================
				String username = usernameField.getText().toString().trim();
				String usernameInPrefs = Prefs.getString(getApplicationContext(),
						"user-name", "");
				// the stored user name has no leading "+"
				String comparableUsername = username.startsWith("+") ? username
						.substring(1) : username;
				// clear user's messages and friends if username is different
				if (!comparableUsername.equals(usernameInPrefs)) {
					// Example: stored "15550001" and typed "+15550001" are equal once the "+" is
					// dropped, so nothing is cleared; a different number clears the database and
					// Prefs.
					HowfarDatabaseHelper.getInstance(getApplicationContext())
							.clearData();
					// clearData keeps the copied phone book, so its flag stays
					boolean contactsCopied = Prefs.getBoolean("contacts-copied", false);
					Prefs.clear();// clear full Preferences.
					Prefs.putBoolean("contacts-copied", contactsCopied);
				}

				// A success reply is expected to carry "User_Object"; optString gives "" for any
				// of its fields that is missing.
				JSONObject jsonObject = json.optJSONObject("User_Object");

				final String fullName = jsonObject.optString("name");
				final String picture = jsonObject.optString("picture");
				final String sessionId = jsonObject.optString("sessionid");
				final String countryCode = jsonObject.optString("cc");

				// The text "null" is treated like an empty name; both mark the profile as not set
				// up, and startApp later uses that flag to pick ProfileSetupScreen over
				// HomeScreen.
				if (fullName.length() > 0
						&& !fullName.equalsIgnoreCase("null")) {
					Prefs.putBoolean("user-profile-setup", true);
					// save user fullname in local db
					UserInfo userInfo = Helpers.parseUser(jsonObject,
							comparableUsername);
					HowfarDatabaseHelper.getInstance(getApplicationContext())
							.insertProfile(userInfo);
				} else {
					Prefs.putBoolean("user-profile-setup", false);
				}
				Prefs.putString(getApplicationContext(), "session-id", sessionId);
				// "username" holds the display name, while "user-name" below holds the phone
				// number without its "+".
				Prefs.putString(getApplicationContext(), "username", fullName);
				Prefs.putString(getApplicationContext(), "user-image", picture);
				String tUsername = username;
				// to avoid duplication of +ve.
				if (username.startsWith("+")) {
					tUsername = username.substring(1);
				}
				Prefs.putString(getApplicationContext(), "user-name", tUsername);
				Prefs.putString(getApplicationContext(), "pin",
						passwordField.getText().toString().trim());
				// Get country code of this user
				if (countryCode == null || countryCode.length() == 0
						|| countryCode.equalsIgnoreCase("null")) {
					PhoneEncoder.detectCountryCode();
				} else {
					Prefs.putString("country-code", countryCode);
				}
				
				onLoginSuccess();
			} else {
				String errorDescription = json.optString("errorDescription");
				Toast.makeText(getApplicationContext(), errorDescription,
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete() {
		// Every call shows a fixed "Time Out" toast.
		Toast.makeText(getApplicationContext(), "Time Out", Toast.LENGTH_SHORT)
				.show();
	}

	private void onLoginSuccess() {
		Logger.logInfo("onLoginSuccessfull");
		Prefs.putBoolean(getApplicationContext(), "user-logged-in", true);
		
		// register with GCM
		GCMRegistrar.register(
				getApplicationContext(), GCMIntentService.senderId);
		LocationTracker.getInstance().startUpdates(3482);
		
		ContactSync.updateLocalNumbersE164();
		if(HowfarApplication.inTestMode) {
			HowfarDatabaseHelper.getInstance().exportDatabase();
		}
		// When contacts are already synced the app opens at once; otherwise a progress dialog is
		// shown while LoginSyncThread runs.
		if (Prefs.getBoolean(getApplicationContext(), "contacts-synced",
				false)) {
			startApp();
		} else
			syncContacts();
		
	}

	public void syncContacts() {
		Logger.logInfo("syncContacts");
		ProgressDialog dialog = ProgressDialog.show(this, "", "please wait...");
		new LoginSyncThread(this, dialog).start();
	}

	final void startApp() {
		Logger.logInfo("startApp");
		// The flag was written in onResponse, so an empty or "null" name leads to
		// ProfileSetupScreen.
		if (Prefs.getBoolean("user-profile-setup", false)) {
			startActivity(new Intent(getApplicationContext(), HomeScreen.class));
		} else {
			startActivity(new Intent(getApplicationContext(),
					ProfileSetupScreen.class));
		}
		// Finishing after the start call removes this login screen from the back stack.
		finish();
		
	}

	public void onClickForgotPassword(View view) {
		String username = usernameField.getText().toString().trim();
		// Only the number is needed; the reply goes to forgotPasswordListener rather than
		// onResponse, and it uses sendRequest instead of the guest request used for login.
		if (AppConfig.isNotEmpty(username)) {
			Bundle data = new Bundle();
			data.putString("api", "sendsms");
			data.putString("username", username);
			ApiRequests.sendRequest(this, data, forgotPasswordListener, true);
		} else {
			ToastUtil.showToast(this, getString(R.string.toast_number_required));
		}
	}

}
