/*
 * Tests the splash screen's routing. When logged out, it stays open, resets the profile-setup
 * flag, copies the phone book, and asks the AccountManager to add the app account only when none
 * exists. When logged in, it opens home or profile setup depending on the profile flag. The choice
 * buttons open login or sign-up.
 */
package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.util.Prefs;
import com.selmetia.xmpp.CacheManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAccountManager;

/** App start and routing, the sign-in / register choice. */
public class OnboardingStartTest extends OnboardingBase {

	/**
	 * Must match the authenticator registered on the shadow AccountManager, or no add-account
	 * request is recorded.
	 */
	private static final String ACCOUNT_TYPE = "com.selmetia.android.account";

	private SplashScreen start() {
		return Robolectric.buildActivity(SplashScreen.class).setup().get();
	}

	/** The add-account request the splash left with the AccountManager (the system's part), or null. */
	private static String requestedAccountType() throws Exception {
		// Reads ShadowAccountManager's private static pendingAddFuture through reflection, since
		// the shadow keeps the pending add request there.
		Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
		pending.setAccessible(true);
		Object future = pending.get(null);
		if (future == null)
			return null;
		// Clearing the field means a later call sees only requests made after this one, which the
		// second start relies on.
		pending.set(null, null);
		Field type = future.getClass().getDeclaredField("accountType");
		type.setAccessible(true);
		return (String) type.get(future);
	}

	@Test
	public void loggedOutShowsTheChoiceCopiesContactsAndAddsTheAccountOnce() throws Exception {
		// One number in international form and one in national form; both must be copied, giving
		// two rows.
		phoneBook("+2348031234567", "08031234568");
		// Set to true first, so reading false with a default of true proves the splash wrote
		// false.
		Prefs.putBoolean(context, "user-profile-setup", true);
		shadowOf(AccountManager.get(context)).addAuthenticator(ACCOUNT_TYPE);
		SplashScreen splash = start();
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(Prefs.getBoolean(context, "user-profile-setup", true));
		// the sync thread copies the phone book
		waitFor(() -> Prefs.getBoolean(context, "contacts-copied", false));
		assertEquals(2, HowfarDatabaseHelper.getInstance().countRows("tb_contact_data"));

		// the system hands the request to the app's authenticator, which adds the account
		assertEquals(ACCOUNT_TYPE, requestedAccountType());
		// Doing the authenticator's part by hand leaves an existing account for the second start
		// to find.
		AccountManager.get(context).addAccountExplicitly(new Account("Selmetia", ACCOUNT_TYPE), null, null);

		// a second start asks for no second account
		start();
		assertNull(requestedAccountType());
	}

	@Test
	public void loggedInWithProfileOpensHomeAndLogsInToChat() throws Exception {
		String number = newNumber();
		logIn(number, "Ada");
		// Stored with a plus, so the splash must strip it.
		Prefs.putString(context, "user-name", "+" + number);
		SplashScreen splash = start();
		assertEquals(HomeScreen.class.getName(), screen(next(splash)));
		assertTrue(splash.isFinishing());
		// the stored number loses its plus, and the chat connection logs in with it
		assertEquals(number, Prefs.getString(context, "user-name", ""));
		waitFor(() -> CacheManager.getInstance().isConnected());
	}

	@Test
	public void loggedInWithoutProfileOpensProfileSetup() throws Exception {
		logIn(newNumber(), "Ada");
		// Clearing the flag after logIn makes the splash treat the profile as unfinished.
		Prefs.putBoolean(context, "user-profile-setup", false);
		SplashScreen splash = start();
		assertEquals(ProfileSetupScreen.class.getName(), screen(next(splash)));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void choiceOpensLoginOrSignup() throws Exception {
		SplashScreen splash = start();
		click(splash, "Sign in");
		assertEquals(LoginScreen.class.getName(), screen(next(splash)));
		assertTrue(splash.isFinishing());

		splash = start();
		click(splash, "Register");
		assertEquals(SignupScreen.class.getName(), screen(next(splash)));
		assertTrue(splash.isFinishing());
	}
}
