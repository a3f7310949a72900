/*
 * Drives the login screen against the test API server. Both loginScreen overloads build the
 * activity and type a number and a pin into it. The tests then click buttons by label, wait for
 * the intent the screen starts, and check stored preferences, the server's session map and the
 * profile table. The cases are a successful login, an empty field and a wrong pin, a phone still
 * holding an earlier user's data, and a forgotten pin sent by SMS.
 */
package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.network.HttpHelper;
import com.selmetia.util.Prefs;

import apiserver.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in (login; a wrong pin; another user's data cleared), forgot pin. */
public class OnboardingLoginTest extends OnboardingBase {

	/**
	 * Taking an intent lets a test open the screen with the exact intent the splash screen
	 * started, extras included.
	 */
	private LoginScreen loginScreen(Intent intent, String number, String pin) {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class, intent).setup().get();
		((EditText) login.findViewById(R.id.id_login_et_username)).setText(number);
		((EditText) login.findViewById(R.id.id_login_et_password)).setText(pin);
		return login;
	}

	private LoginScreen loginScreen(String number, String pin) {
		return loginScreen(new Intent(context, LoginScreen.class), number, pin);
	}

	/**
	 * Asserts exactly one row in tb_friend_profiles, so a leftover row from an earlier user, or a
	 * duplicate insert, fails the test.
	 */
	private String profileNumber() {
		try (Cursor c = HowfarDatabaseHelper.getInstance().rawQueryCursor(
				"select user_profile_number from tb_friend_profiles")) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getString(0);
		}
	}

	@Test
	public void logInSyncsContactsAndOpensHome() throws Exception {
		String number = newNumber();
		register(number, "Ada");
		String pin = server.user(number).pin;
		// The number is typed with a leading plus, while the stored user-name is expected without
		// it, so login strips the plus.
		LoginScreen login = loginScreen("+" + number, pin);
		click(login, "Login");
		assertEquals(HomeScreen.class.getName(), screen(next(login)));
		assertTrue(login.isFinishing());
		assertTrue(Prefs.getBoolean(context, "user-logged-in", false));
		assertTrue(Prefs.getBoolean(context, "user-profile-setup", false));
		assertTrue(Prefs.getBoolean(context, "contacts-synced", false));
		// The session id kept in preferences must map, on the server, to this user's number, which
		// proves the app stored the session the server issued.
		assertEquals(number, server.sessions().get(Prefs.getString(context, "session-id", "")));
		assertEquals(number, Prefs.getString(context, "user-name", ""));
		assertEquals(pin, Prefs.getString(context, "pin", ""));
		assertEquals("Ada", Prefs.getString(context, "username", ""));
		assertEquals("1", Prefs.getString(context, "country-code", ""));
		assertEquals(number, profileNumber());
	}

	@Test
	public void emptyFieldOrWrongPinIsRefused() throws Exception {
		String number = newNumber();
		register(number, "Ada");
		String pin = server.user(number).pin;
		LoginScreen login = loginScreen("+" + number, "");
		click(login, "Login");
		assertEquals(context.getString(R.string.toast_username_or_password_empty), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.id_login_et_password)).setText(pin.equals("0000") ? "1111" : "0000");
		click(login, "Login");
		// Waiting for the request to finish and then settling lets the response's toast be posted
		// before it is read.
		waitFor(() -> !HttpHelper.busy);
		settle(100);
		assertEquals("Invalid username or PIN", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(Prefs.getBoolean(context, "user-logged-in", false));
	}

	@Test
	public void anotherUsersDataIsClearedAndThePhoneBookNotCopiedTwice() throws Exception {
		// the phone's earlier user left a chat, a picture and the copied phone book
		phoneBook("+15550001234");
		// Another fresh number as user-name makes the phone look as if it belonged to a different
		// user.
		Prefs.putString(context, "user-name", newNumber());
		Prefs.putString(context, "user-image", "old.jpg");
		ContentValues thread = new ContentValues();
		thread.put("user_numbers", "15550001234");
		HowfarDatabaseHelper.getInstance().insertRow("chat_threads", thread);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Waiting for the copy puts the phone book rows in place before login, so the last check
		// can count copies made across both starts.
		waitFor(() -> Prefs.getBoolean(context, "contacts-copied", false));
		click(splash, "Sign in");

		// the new user types the number without its plus
		String number = newNumber();
		register(number, "Ada");
		LoginScreen login = loginScreen(next(splash), number, server.user(number).pin);
		click(login, "Login");
		assertEquals(HomeScreen.class.getName(), screen(next(login)));
		assertEquals(0, HowfarDatabaseHelper.getInstance().countRows("chat_threads"));
		// The default is null, but "" is expected, so the image key is rewritten to empty rather
		// than removed.
		assertEquals("", Prefs.getString(context, "user-image", null));
		assertEquals(number, profileNumber());

		// the next start copies the phone book no second time
		splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Consumes the routing intent of the second start; its target is not checked here.
		next(splash);
		waitFor(() -> Prefs.getBoolean(context, "contacts-copied", false));
		settle(300);
		// Exactly one row for the number shows that the second start did not copy the phone book
		// again.
		assertEquals(1, HowfarDatabaseHelper.getInstance().queryWith("tb_contact_data", null,
				"contact_number=?", new String[] { "+15550001234" }, null).getCount());
	}

	@Test
	public void forgotPinSendsItBySms() throws Exception {
		String number = newNumber();
		register(number, "Ada");
		// Both fields are empty, so Forgot PIN must refuse for lack of a number.
		LoginScreen login = loginScreen("", "");
		click(login, "Forgot PIN");
		assertEquals(context.getString(R.string.toast_number_required), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.id_login_et_username)).setText("+" + number);
		click(login, "Forgot PIN");
		// Index 1 is taken as the forgot-pin message, so the outbox is expected to hold one
		// earlier message at this point.
		waitFor(() -> server.outbox().size() == 2);
		ApiServer.Sms sms = server.outbox().get(1);
		assertEquals("+" + number, sms.to());
		// The SMS text is the user's current pin itself.
		assertEquals(server.user(number).pin, sms.text());
		waitFor(() -> ("The PIN was sent to +" + number).equals(ShadowToast.getTextOfLatestToast()));

		click(login, "Register");
		assertEquals(SignupScreen.class.getName(), screen(next(login)));
	}
}
