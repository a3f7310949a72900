/*
 * Launch screen that routes the user. In test mode it logs and exports the database. It then
 * strips a leading "+" from the stored user name, makes sure a device account exists and starts
 * the splash sync thread. A logged-in user goes to the home screen when the profile is set up, or
 * to profile setup otherwise; location updates start and the splash finishes. A user who is not
 * logged in has the profile flag cleared and sees the sign-in and register layout.
 */
package com.selmetia.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.location.LocationTracker;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;
import com.selmetia.xmpp.CacheManager;

public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (HowfarApplication.inTestMode) {
			Logger.writeLog("AppStarts", false);
			HowfarDatabaseHelper.getInstance().exportDatabase();
		}
		normalizeUserName();

		ensureAccount();

		ContentValues cvals = new ContentValues();
		cvals.put("notif_id", "2745");
		cvals.put("notif_text",
				"Alex commented on your post");
		cvals.put("notif_typ", 1);
		ContentValues cval1 = new ContentValues();
		cval1.put("notif_id", "2003");
		cval1.put("notif_text",
				"Sam commented on your post");
		cval1.put("notif_typ", 1);

		// The sync thread starts on every launch, before the routing below, whether or not the
		// user is logged in.
		new SplashSyncThread(this).start();

		boolean isLoggedIn = Prefs.getBoolean(getApplicationContext(),
				"user-logged-in", false);
		if (isLoggedIn) {
			boolean isProfileSetup = Prefs
					.getBoolean("user-profile-setup", false);
			if (isProfileSetup) {
				startActivity(new Intent(getApplicationContext(),
						HomeScreen.class));
				// Presence reset and clearing the syncing flag happen only on the path to the home
				// screen.
				HowfarDatabaseHelper.getInstance(getApplicationContext())
						.resetPresence();
				CacheManager.getInstance(getApplicationContext()).setSyncing(
						false);
			} else {
				startActivity(new Intent(getApplicationContext(),
						ProfileSetupScreen.class));
			}
			// Runs on both logged-in paths. finish() then removes the splash from the back stack.
			LocationTracker.getInstance().startUpdates(3482);
			finish();
		} else {

			// The layout is set only here, so only a logged-out user ever sees this screen's
			// buttons.
			Prefs.putBoolean("user-profile-setup", false);
			setContentView(R.layout.activity_splash_screen);
		}

	}

	public void onClickSignIn(View view) {
		startActivity(new Intent(getApplicationContext(), LoginScreen.class));
		finish();
	}

	public void onClickRegister(View view) {
		startActivity(new Intent(getApplicationContext(), SignupScreen.class));
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Logger.logInfo("SplashScreen::onBackPressed()");
	}

	private void ensureAccount() {
		AccountManager am = AccountManager.get(this);
		Account[] myAccounts = am.getAccountsByType("com.selmetia.android.account");
		// An account is added only when none of this type exists. No callback or handler is
		// passed, so the result is not checked.
		if (myAccounts.length < 1) {
			am.addAccount("com.selmetia.android.account", null, null,
					null, this, null, null);
		}
	}

	private void normalizeUserName() {
		String username = Prefs.getString("user-name", "");
		// Only one "+" is removed, so "+234803" is saved as "234803".
		if (username.startsWith("+")) {
			Prefs.putString("user-name", username.substring(1));
		}
	}
}
