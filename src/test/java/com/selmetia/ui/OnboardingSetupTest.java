package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selmetia.contacts.ContactSync;
import com.selmetia.contacts.ContactsObserverService;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.util.Prefs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Initial setup after the pin: contact sync, chat subscriptions, then profile setup. */
public class OnboardingSetupTest extends OnboardingBase {

	private int appUser(String number) {
		try (Cursor c = HowfarDatabaseHelper.getInstance().getReadableDatabase().rawQuery(
				"select data_contact_app_user from tb_contact_data where contact_e_number=?", new String[] { number })) {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		}
	}

	@Test
	public void syncsContactsSubscribesToAppUsersAndOpensProfileSetup() throws Exception {
		String me = newNumber(), friend = newNumber(), stranger = newNumber();
		register(friend, "Bo");
		// the phone book was copied at the first start; then the pin was verified
		phoneBook("+" + friend, "+" + stranger);
		ContactSync.startContactsSync();
		api("api", "sendsms", "username", "+" + me, "cc", "1");
		String pin = server.lastPin(me);
		String session = api("api", "verifysms", "username", "+" + me, "pin", pin).getString("sessionid");
		Prefs.putBoolean(context, "user-logged-in", true);
		Prefs.putString(context, "user-name", me);
		Prefs.putString(context, "pin", pin);
		Prefs.putString(context, "session-id", session);
		ContactSync.updateLocalNumbersE164();

		// the screen is made anew (e.g. turned) while the setup runs: a transaction of the test
		// holds the setup's database work back until then
		SQLiteDatabase db = HowfarDatabaseHelper.getInstance().getWritableDatabase();
		db.beginTransaction();
		InitialSetupScreen setup;
		try {
			setup = Robolectric.buildActivity(InitialSetupScreen.class).setup().recreate().get();
		} finally {
			db.endTransaction();
		}
		assertEquals(ProfileSetupScreen.class.getName(), screen(next(setup)));
		waitFor(() -> setup.isFinishing());
		assertTrue(Prefs.getBoolean(context, "contacts-synced", false));
		assertEquals(1, appUser(friend));
		assertEquals(0, appUser(stranger));
		boolean observer = false;
		for (Intent s; (s = shadowOf((Application) context).getNextStartedService()) != null;)
			observer |= s.getComponent().getClassName().equals(ContactsObserverService.class.getName());
		assertTrue(observer);

		// the friend gets the chat subscription request of the new user
		List<Packet> got = new CopyOnWriteArrayList<>();
		peer(friend, got);
		waitFor(() -> got(got, Presence.Type.subscribe, me));
		// one setup ran: profile setup was opened once
		assertNull(shadowOf(setup).getNextStartedActivity());
	}
}
