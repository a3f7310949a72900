package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.selmetia.contacts.ContactSync;
import com.selmetia.contacts.ContactsObserverService;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.util.Prefs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J5 initial setup after the pin: contact sync, chat subscriptions, then profile setup. */
public class OnboardingSetupTest extends OnboardingBase {

	private int appUser(String number) {
		try (Cursor c = HowfarDatabaseHelper.getInstance().rawQuery2(
				"select data_contact_app_user from tb_contact_data where contact_e_number='" + number + "'")) {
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

		InitialSetupScreen setup = Robolectric.buildActivity(InitialSetupScreen.class).setup().get();
		assertEquals(ProfileSetupScreen.class.getName(), screen(next(setup)));
		assertTrue(setup.isFinishing());
		assertTrue(Prefs.getBoolean(context, "contacts-synced", false));
		assertEquals(1, appUser(friend));
		assertEquals(0, appUser(stranger));
		boolean observer = false;
		for (Intent s; (s = shadowOf((Application) context).getNextStartedService()) != null;)
			observer |= s.getComponent().getClassName().equals(ContactsObserverService.class.getName());
		assertTrue(observer);

		// the friend gets the chat subscription request of the new user
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection other = new XMPPTCPConnection(config);
		List<Presence> got = new CopyOnWriteArrayList<>();
		other.addPacketListener(p -> got.add((Presence) p), new PacketTypeFilter(Presence.class));
		try {
			other.connect();
			other.login("+" + friend, server.user(friend).pin, "test");
			waitFor(() -> got.stream().anyMatch(p -> p.getType() == Presence.Type.subscribe
					&& p.getFrom().startsWith("+" + me + "@")));
		} finally {
			other.disconnect();
		}
	}
}
