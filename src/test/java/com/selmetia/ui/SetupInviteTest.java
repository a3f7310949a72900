/*
 * Tests the invite screen's pages during onboarding. open logs in a user, writes contacts and
 * their names into the contact tables, and builds the screen. tap and shown read rows through the
 * list's adapter rather than the visible views. The tests check the ten-contact selection limit,
 * the invites recorded by the server, the failure page, the search filter, and that cancel sends
 * nothing and moves on to the terms screen.
 */
package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.AppTest;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.network.AppConfig;

import apiserver.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Inviting friends during onboarding (InviteScreen and its pages). */
public class SetupInviteTest extends AppTest {

	/**
	 * Eleven names, one more than the selection limit; open indexes this array, so it takes at
	 * most 11 contacts.
	 */
	static final String[] NAMES = {"Ada", "Ben", "Cleo", "Dan", "Eve", "Finn", "Gus", "Hal", "Ivy", "Jo", "Kim"};

	String me;
	/**
	 * Kept in insertion order, so index i belongs to NAMES[i]; the expected invite list is built
	 * from it.
	 */
	final List<String> numbers = new ArrayList<String>();

	/** A logged-in user whose copied phone book holds the given contacts (not app users). */
	InviteScreen open(int contacts) throws Exception {
		me = newNumber();
		logIn(me, "Me");
		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance(context);
		for (int i = 0; i < contacts; i++) {
			String number = newNumber();
			numbers.add(number);
			// Contact ids start at 1 and match name_contact_id of the name row below.
			contact(i + 1, number, 0, 0);
			ContentValues name = new ContentValues();
			name.put("name_contact_id", i + 1);
			name.put("contact_name", NAMES[i]);
			name.put("name_contact_app_user", 0);
			db.insertRow("tb_contact_names", name);
		}
		InviteScreen screen = Robolectric.buildActivity(InviteScreen.class).setup().get();
		// Idling the main looper lets posted work that fills the list finish before the screen is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Taps the row of the named contact; returns the row's checkbox state after the tap. */
	static boolean tap(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			// Only rows of view type 0 are read as contact rows.
			if (adapter.getItemViewType(p) == 0) {
				View row = adapter.getView(p, null, list);
				if (((TextView) row.findViewById(R.id.id_tv_ContactName)).getText().toString().equals(name)) {
					list.performItemClick(row, p, adapter.getItemId(p));
					// The row is fetched again after the click, so the checkbox reflects the
					// adapter's new state rather than the row built before the tap.
					return ((CheckBox) adapter.getView(p, null, list).findViewById(R.id.id_cb_ContactSelected)).isChecked();
				}
			}
		}
		// fail throws, so the return below is never reached.
		fail("no row " + name);
		return false;
	}

	static String next(InviteScreen screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void atMostTenSelectedContactsAreInvitedThenTerms() throws Exception {
		InviteScreen screen = open(11);
		View nextButton = screen.findViewById(R.id.id_invite_bt_InviteFriends);
		screen.onClickNext(nextButton);
		// The first Next moves from page 0 to the contact list page.
		assertEquals(1, screen.viewPager.getCurrentItem());

		ListView list = (ListView) screen.findViewById(R.id.id_lv_AllContacts);
		for (int i = 0; i < 10; i++) {
			assertTrue(tap(list, NAMES[i]));
		}
		// The eleventh selection is refused with a toast; unselecting Dan below frees a slot, so
		// Kim is accepted next.
		assertFalse(tap(list, NAMES[10]));
		assertEquals(screen.getString(R.string.hf_can_not_select_more_then_x), ShadowToast.getTextOfLatestToast());
		assertFalse(tap(list, NAMES[3]));
		assertTrue(tap(list, NAMES[10]));

		screen.onClickNext(nextButton);
		waitFor(() -> screen.viewPager.getCurrentItem() == 2);

		List<String> invited = new ArrayList<String>();
		for (ApiServer.Invite invite : server.invites()) {
			assertEquals(me, invite.from());
			invited.add(invite.to());
		}
		List<String> expected = new ArrayList<String>(numbers);
		// Removes by index, dropping Dan's number, since Dan was unselected.
		expected.remove(3);
		Collections.sort(expected);
		// Both lists are sorted because the order in which invites reach the server is not
		// asserted.
		Collections.sort(invited);
		assertEquals(expected, invited);
		assertEquals(screen.getString(R.string.hf_invite_lbl_step3_success),
				((TextView) screen.findViewById(R.id.id_invite_tv_Result)).getText().toString());
		assertEquals(View.GONE, nextButton.getVisibility());

		screen.onClickInviteSkip(null);
		assertTrue(screen.isFinishing());
		assertEquals(TCScreen.class.getName(), next(screen));
	}

	@Test
	public void anUnansweredInviteShowsTheFailure() throws Exception {
		InviteScreen screen = open(2);
		screen.onClickNext(null);
		tap((ListView) screen.findViewById(R.id.id_lv_AllContacts), NAMES[1]);
		// Set only after the selection, so the invite request goes to a path the server does not
		// answer.
		AppConfig.serverUrl = server.url() + "/gone";

		screen.onClickNext(null);
		waitFor(() -> screen.viewPager.getCurrentItem() == 2);

		assertEquals(screen.getString(R.string.hf_invite_lbl_step3_failure),
				((TextView) screen.findViewById(R.id.id_invite_tv_Result)).getText().toString());
		assertTrue(server.invites().isEmpty());
	}

	static List<String> shown(ListView list) {
		List<String> shown = new ArrayList<String>();
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (list.getAdapter().getItemViewType(p) == 0) {
				View row = list.getAdapter().getView(p, null, list);
				shown.add(((TextView) row.findViewById(R.id.id_tv_ContactName)).getText().toString());
			}
		}
		return shown;
	}

	@Test
	public void searchNarrowsTheListClearingItShowsAllAndCancelLeavesForTheTerms() throws Exception {
		InviteScreen screen = open(11);
		screen.onClickNext(null);
		EditText search = (EditText) screen.findViewById(R.id.id_invite_et_Search);
		// The filter is case-insensitive: "i" matches Finn, Ivy (capital I) and Kim, and none of
		// the other eight names.
		search.setText("i");

		ListView list = (ListView) screen.findViewById(R.id.id_lv_AllContacts);
		assertEquals(Arrays.asList("Finn", "Ivy", "Kim"), shown(list));
		assertTrue(tap(list, "Ivy"));
		search.setText("");
		// Clearing the search shows all eleven names again, in their original order.
		assertEquals(Arrays.asList(NAMES), shown(list));

		screen.findViewById(R.id.id_invite_bt_Cancel).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(TCScreen.class.getName(), next(screen));
		// Ivy was selected, but cancel leaves without sending any invite.
		assertTrue(server.invites().isEmpty());
	}
}
