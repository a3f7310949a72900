/*
 * Exercises the friends list on HomeScreen: opening a chat, block and unblock, report, delete and
 * the sync action, each checked against the test server and the local database. openFriends builds
 * the activity, switches to the favourites tab and fills the screen, home and list fields, which
 * row reads afterwards. row finds a laid-out child by its name text, confirm presses the positive
 * button of the latest dialog, and column reads one integer from a table. The last step leaves the
 * screen while a sync runs and collects any uncaught exception raised meanwhile.
 */
package com.selmetia.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.ChatThread;
import com.selmetia.ui.ChatScreen;
import com.selmetia.ui.HomeScreen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The friends list (bottom menu's favourites), its row actions and its sync. */
public class FriendsListTest extends FriendsTestBase {

	/**
	 * Kept so the test can drive the activity through pause, stop and destroy while a sync is
	 * running.
	 */
	ActivityController<HomeScreen> screen;
	HomeScreen home;
	ListView list;

	private void openFriends() throws Exception {
		screen = Robolectric.buildActivity(HomeScreen.class).setup();
		home = screen.get();
		home.findViewById(R.id.bm_iv_favourites).performClick();
		settle(200);
		list = (ListView) home.findViewById(R.id.list_favourite);
	}

	/**
	 * Scans only the children the ListView has laid out, after a short settle so that adapter
	 * changes reach the views. Returns null when no child shows the name, which the delete step
	 * relies on.
	 */
	private View row(String name) throws Exception {
		settle(100);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().equals(name))
				return list.getChildAt(i);
		return null;
	}

	private void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The where value must match an existing row. moveToFirst's result is not checked before
	 * getInt reads the first column of the first match.
	 */
	private int column(String table, String column, String where, String arg) {
		android.database.Cursor c = HowfarDatabaseHelper.getInstance().queryWith(table, new String[] { column }, where + "=?", new String[] { arg }, null);
		c.moveToFirst();
		int v = c.getInt(0);
		c.close();
		return v;
	}

	@Test
	public void friendsListOpensChatBlocksUnblocksReportsDeletesSyncs() throws Exception {
		String me = newNumber(), ann = newNumber(), bob = newNumber(), cid = newNumber();
		logIn(me, "Me");
		register(ann, "Ann");
		register(bob, "Bob");
		phoneBook("Ann A", "+" + ann, "Bob B", "+" + bob, "Cid C", "+" + cid);
		// Only ann and bob get friend_status 3. cid stays a plain phone contact, so the counter
		// reads 2.
		befriend(ann, bob);
		openFriends();
		// the profiles of the friends come with userinfo
		waitFor(() -> HowfarDatabaseHelper.getInstance().hasProfile(ann));
		assertEquals("2 friends on Selmetia", ((TextView) home.findViewById(R.id.tv_fav_friends_count)).getText().toString());

		// a tap opens the chat with that friend
		list.performItemClick(row("Ann A"), list.indexOfChild(row("Ann A")), 0);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
		assertEquals(ann, ((ChatThread) chat.getSerializableExtra(ChatScreen.extraThreadKey)).userNumber);

		// block, confirmed: the server blocks Ann, the row offers Unblock
		row("Ann A").findViewById(R.id.idtvSwipeBlock).performClick();
		confirm();
		waitFor(() -> server.blocks(me).contains(ann));
		// The block is also stored locally: user_block_status becomes 1 after a block and returns
		// to 0 after the unblock.
		assertEquals(1, column("tb_friend_profiles", "user_block_status", "user_profile_number", ann));
		assertEquals("Unblock", ((TextView) row("Ann A").findViewById(R.id.idtvSwipeBlock)).getText().toString());

		// unblock: at once, no dialog
		row("Ann A").findViewById(R.id.idtvSwipeBlock).performClick();
		waitFor(() -> !server.blocks(me).contains(ann));
		assertEquals(0, column("tb_friend_profiles", "user_block_status", "user_profile_number", ann));
		assertEquals("Block", ((TextView) row("Ann A").findViewById(R.id.idtvSwipeBlock)).getText().toString());

		// report with a reason
		row("Ann A").findViewById(R.id.idtvSwipeReport).performClick();
		// The report dialog's spam view sends the flag by itself, with no positive button to
		// press.
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.idtvSpam).performClick();
		waitFor(() -> server.flags().size() == 1);
		assertEquals(ann, server.flags().get(0).user());
		assertEquals("spam", server.flags().get(0).reason());

		// delete, confirmed: Bob leaves the list and is not blocked
		row("Bob B").findViewById(R.id.idtvSwipeDelete).performClick();
		confirm();
		// The delete is checked after a fixed settle rather than a wait. friend_status drops to 0,
		// the row disappears and the counter falls from 2 to 1.
		settle(300);
		assertEquals(0, column("tb_contact_data", "friend_status", "contact_e_number", bob));
		assertNull(row("Bob B"));
		assertEquals("1 friends on Selmetia", ((TextView) home.findViewById(R.id.tv_fav_friends_count)).getText().toString());
		assertFalse(server.blocks(me).contains(bob));

		// sync: Cid, who joined since, is marked an app user; Ann stays a friend
		register(cid, "Cid");
		shadowOf(home).clickMenuItem(R.id.id_ab_sync);
		waitFor(() -> column("tb_contact_data", "data_contact_app_user", "contact_e_number", cid) == 1);
		settle(200);
		assertNotNull(row("Ann A"));

		// a sync the user does not wait for: the screen is left while it runs
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// The previous default handler is saved and restored in finally. Later code then keeps the
		// normal crash handling even if the wait fails.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			shadowOf(home).clickMenuItem(R.id.id_ab_sync);
			// The activity is destroyed right after the sync starts, so the sync ends against a
			// screen that is gone. The test waits until no thread named FriendSyncThread is
			// reported running before it checks for crashes.
			screen.pause().stop().destroy();
			waitFor(() -> !running("FriendSyncThread"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Every uncaught exception from any thread in that window was collected, so an empty list
		// means the sync ended without one.
		assertEquals(List.of(), crashes);
	}
}
