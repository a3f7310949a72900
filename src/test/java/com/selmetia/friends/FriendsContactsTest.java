/*
 * Drives the all-contacts screen and the add-contact screen under Robolectric, against the test
 * server and an installed phone book. The shown and position helpers rebuild every row through the
 * adapter's getView with no recycled view. They therefore read what the adapter renders for each
 * position, not only what the ListView has laid out. One test checks the letter sections, that a
 * tap on an app user opens a chat, that a tap on anyone else sends an SMS invite, and that
 * dropping the cursor empties the list. The other opens AddContact from the action bar and checks
 * its validation, the phone-book insert and the server sync.
 */
package com.selmetia.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.adapter.ContactsAdapter;
import com.selmetia.model.ChatThread;
import com.selmetia.ui.AddContact;
import com.selmetia.ui.AllContactsScreen;
import com.selmetia.ui.ChatScreen;
import com.selmetia.util.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** All contacts (chat, invite, A–Z, search) and add a contact. */
public class FriendsContactsTest extends FriendsTestBase {

	/** The texts of the list's views: section letters and "name|status" rows. */
	private static List<String> shown(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView header = v.findViewById(R.id.id_tv_ListHeader);
			// A row with a section-header view is recorded by its letter. Any other row must have
			// name and status views, which are joined with a bar. The expected list therefore
			// interleaves letters and rows.
			texts.add(header != null ? header.getText().toString()
					: ((TextView) v.findViewById(R.id.id_tv_ContactName)).getText() + "|"
							+ ((TextView) v.findViewById(R.id.id_tv_ContactStatus)).getText());
		}
		return texts;
	}

	/**
	 * Returns the index of the first adapter row whose name view reads exactly the given name, or
	 * -1. Header rows have no name view, so the null check skips them. performItemClick needs this
	 * adapter index because the section letters shift the rows.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.id_tv_ContactName);
			if (t != null && t.getText().toString().equals(name))
				return i;
		}
		return -1;
	}

	@Test
	public void allContactsOpenChatOrInviteBySms() throws Exception {
		String me = newNumber(), ann = newNumber(), zed = newNumber(), bea = newNumber();
		logIn(me, "Me");
		// Only ann is registered on the server. zed and bea stay plain phone entries, which the
		// list must offer as Invite.
		register(ann, "Ann");
		phoneBook("Zed Z", "+" + zed, "ann a", "+" + ann, "Bea B", "+" + bea);
		AllContactsScreen screen = Robolectric.buildActivity(AllContactsScreen.class).setup().get();
		settle(200);
		ListView list = (ListView) screen.findViewById(R.id.id_lv_AllContacts);
		// The lowercase "ann a" still falls under an upper-case A header, and each letter precedes
		// its group, so three contacts give six entries.
		assertEquals(List.of("A", "ann a|Hey there! I am on Selmetia", "B", "Bea B|Invite", "Z", "Zed Z|Invite"), shown(list));

		// an app user: the chat with them
		list.performItemClick(null, position(list, "ann a"), 0);
		// getNextStartedActivity takes the recorded intent off Robolectric's queue, so the later
		// invite tap does not see it again.
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
		assertEquals(ann, ((ChatThread) chat.getSerializableExtra(ChatScreen.extraThreadKey)).userNumber);

		// someone else: an SMS invite
		list.performItemClick(null, position(list, "Zed Z"), 0);
		// The invite is checked first through its toast, then through the last SMS in the server's
		// outbox. That SMS is addressed to the plus-prefixed number as stored in the phone book.
		waitFor(() -> "Invitation sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("+" + zed, server.outbox().get(server.outbox().size() - 1).to());
		assertEquals(1, server.invites().size());

		// a cursor taken away, as when its loader resets, leaves an empty list
		((ContactsAdapter) list.getAdapter()).changeCursor(null);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void addContactToPhoneAndServer() throws Exception {
		String me = newNumber(), dee = newNumber();
		logIn(me, "Me");
		register(dee, "Dee");
		phoneBook("Zed Z", "+" + newNumber());
		AllContactsScreen screen = Robolectric.buildActivity(AllContactsScreen.class).setup().get();
		settle(200);
		shadowOf(screen).clickMenuItem(R.id.id_ab_add_contact);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddContact.class.getName(), intent.getComponent().getClassName());
		AddContact add = Robolectric.buildActivity(AddContact.class, intent).setup().get();

		// a name is required
		((EditText) add.findViewById(R.id.id_addcontact_et_Number)).setText(dee.substring(1));
		add.onClickSave(null);
		assertEquals("Name is required", ShadowToast.getTextOfLatestToast());
		// The failed save must leave the book at its single unrelated entry.
		assertEquals(1, book.entries().size());

		((EditText) add.findViewById(R.id.id_et_NewContactName)).setText("Dee D");
		((EditText) add.findViewById(R.id.id_addcontact_et_CountryCode)).setText(dee.substring(0, 1));
		add.onClickSave(null);
		// The new entry is the book's second, written as the name, a space and the number without
		// a plus.
		assertEquals("Dee D " + dee, book.entries().get(1));
		waitFor(() -> server.user(me).contacts.contains(dee));
		// Both flags are read with defaults that fail the check (synced false, syncing true). The
		// wait therefore ends only once the sync has recorded that it finished.
		waitFor(() -> Prefs.getBoolean("contacts-synced", false) && !Prefs.getBoolean("contacts-syncing", true));
		assertTrue(server.friends(me).contains(dee));
	}
}
