/*
 * Tests HomeScreen navigation: which fragment sits in frame_container and which title the action
 * bar shows after drawer and bottom-menu taps. It also checks how back moves through the fragment
 * back stack before asking to exit, and what the drawer's recent-chats list and notification badge
 * show on resume. tap and back each settle after acting, so the fragment transaction has run
 * before top and title are read. The last test writes chat threads, messages, a friend profile and
 * notifications straight into the database before the screen starts.
 */
package com.selmetia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetia.AppTest;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.fragments.AllContactsFragment;
import com.selmetia.fragments.ChatHistory;
import com.selmetia.fragments.FavouritesFragment;
import com.selmetia.fragments.FeedFragment;
import com.selmetia.fragments.NearbyFragment;
import com.selmetia.fragments.NotificationsFragment;
import com.selmetia.fragments.ProfileFragment;
import com.selmetia.model.ChatThread;
import com.selmetia.ui.ChatScreen;
import com.selmetia.ui.HomeScreen;
import com.selmetia.ui.SettingScreen;
import com.selmetia.util.Prefs;
import com.selmetia.util.TimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen's drawer, bottom menu, back stack, titles and what onResume shows. */
public class HomeNavigationTest extends AppTest {

	private HomeScreen home;

	private void start() throws Exception {
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		settle(200);
	}

	private void tap(int id) throws Exception {
		home.findViewById(id).performClick();
		settle(200);
	}

	private void back() throws Exception {
		home.onBackPressed();
		settle(200);
	}

	private Fragment top() {
		return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private String title() {
		return home.getSupportActionBar().getTitle().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Builds ContentValues from alternating key and value arguments and stores each value as its
	 * string form. The arguments must come in pairs, or reading the missing value fails.
	 */
	private static ContentValues row(Object... kv) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			values.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		return values;
	}

	@Test
	public void drawerAndBottomMenuOpenEachScreen() throws Exception {
		logIn(newNumber(), "Ada");
		start();
		assertEquals(FeedFragment.class, top().getClass());
		assertEquals("Activities", title());
		// Each entry gives the view to tap, the fragment class expected on top and the expected
		// title. The entries run in order, so each tap starts from the screen the previous one
		// left.
		Object[][] targets = {
				{R.id.tv_broadcast, FeedFragment.class, "Broadcasts"},
				{R.id.tv_nav_nearby, NearbyFragment.class, "Nearby"},
				{R.id.tv_nav_allcontacts, AllContactsFragment.class, "All contacts"},
				{R.id.rlPanelNotifications, NotificationsFragment.class, "Notifications"},
				{R.id.tv_activities, FeedFragment.class, "Activities"},
				{R.id.bm_iv_broadcasts, FeedFragment.class, "Broadcasts"},
				{R.id.bm_iv_nearby, NearbyFragment.class, "Nearby"},
				{R.id.tv_profile, ProfileFragment.class, "Profile"},
		};
		for (Object[] target : targets) {
			tap((Integer) target[0]);
			assertEquals(target[1], top().getClass());
			assertEquals(target[2], title());
			assertCovers(top().getView());
		}
		// the root is swapped, never stacked
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

		// The bottom menu is opened with iv_menu_opener. Choosing chat history from it hides the
		// menu again.
		tap(R.id.iv_menu_opener);
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_menu).getVisibility());
		tap(R.id.bm_iv_chat_history);
		assertEquals(View.GONE, home.findViewById(R.id.layout_menu).getVisibility());
		assertEquals(ChatHistory.class, top().getClass());
		assertEquals("Chat history", title());
		assertCovers(top().getView());
		tap(R.id.bm_iv_favourites);
		assertEquals(FavouritesFragment.class, top().getClass());
		assertEquals("Friends", title());
		assertCovers(top().getView());

		// Chat history and friends were pushed above the Profile root, so back returns to chat
		// history and then to Profile.
		back();
		assertEquals(ChatHistory.class, top().getClass());
		assertEquals("Chat history", title());
		back();
		assertEquals(ProfileFragment.class, top().getClass());
		assertEquals("Profile", title());

		// Settings is a separate activity rather than a fragment, so it shows up as a started
		// intent.
		tap(R.id.tv_settings);
		assertEquals(SettingScreen.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backThroughAReplacedRootThenExit() throws Exception {
		logIn(newNumber(), "Ada");
		start();
		tap(R.id.tv_nav_chatHistory);
		tap(R.id.tv_nav_nearby); // the root changes under the stacked history
		tap(R.id.tv_start_chat);
		// Chat history and the screen opened by tv_start_chat make two stack entries above the
		// replaced Nearby root.
		assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());

		back();
		assertEquals(NearbyFragment.class, top().getClass());
		assertEquals("Nearby", title());
		// Two backs empty the stack. The first already shows Nearby and its title.
		back();
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

		// With nothing stacked, back opens an Exit dialog instead of finishing. Its positive
		// button finishes the activity.
		back();
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Exit", shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		assertTrue(home.isFinishing());
	}

	@Test
	public void resumeShowsRecentChatsHeaderAndBadge() throws Exception {
		logIn(newNumber(), "Ada");
		String friend = newNumber();
		String stranger = newNumber();
		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance(context);
		String now = TimeFormatter.currentTimestamp();
		// friend_status 3 marks a friend and 0 a stranger. Each gets an unseen chat thread with
		// the same timestamp, but only the friend's thread may appear in the drawer.
		for (String[] c : new String[][] {{friend, "3"}, {stranger, "0"}}) {
			contact(1, c[0], Integer.parseInt(c[1]), 1);
			db.insertRow("chat_threads", row("user_numbers", c[0], "user_names", "", "user_images", "",
					"last_message", "hi from " + c[0], "updated_time", now, "thread_type", 0, "thread_seen", 0));
		}
		// the friend is online
		db.updateByColumn("tb_contact_data", row("friend_presence", 1), "contact_e_number", friend);
		db.insertRow("tb_friend_profiles", row("user_name", "Bob", "user_profile_number", friend,
				"user_image", "bob.jpg"));
		// Two unseen messages in thread 1 produce the counter of 2 on the friend's row.
		for (int i = 0; i < 2; i++) {
			db.insertRow("chat_thread_details", row("thread_id", 1, "user_id", friend, "user_name", "Bob",
					"user_message", "m" + i, "message_time", now, "message_id", friend + i,
					"message_direction", 0, "message_type", 0, "message_seen", 0));
		}
		// One notification row makes the badge read 1 at start. Inserting a second row and sending
		// hafa_update_notifications raises it to 2 without restarting the screen.
		db.insertRow("tb_notifs", row("notif_id", 1, "notif_typ", 1003));
		Prefs.putString(context, "user-image", "ada.jpg");

		start();
		assertEquals("Ada", text(home.getWindow().getDecorView(), R.id.tv_nav_name));
		LinearLayout chats = (LinearLayout) home.findViewById(R.id.ll_chatListContainer);
		assertEquals(1, chats.getChildCount()); // only the friend's thread
		View chat = chats.getChildAt(0);
		assertEquals("Bob", text(chat, R.id.tv_nav_chat_name));
		assertEquals("hi from " + friend, text(chat, R.id.tv_nav_chat_lastmessage));
		assertEquals("2", text(chat, R.id.tv_msgCounter));
		TextView name = (TextView) chat.findViewById(R.id.tv_nav_chat_name);
		// The online presence set above shows as compound drawable 2 of the name view, the
		// right-hand one.
		assertEquals(R.drawable.icon_user_status_online,
				shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());
		assertEquals("1", text(home.getWindow().getDecorView(), R.id.tvPanelNotifCount));

		db.insertRow("tb_notifs", row("notif_id", 2, "notif_typ", 1002));
		context.sendBroadcast(new Intent("hafa_update_notifications"));
		settle(200);
		assertEquals("2", text(home.getWindow().getDecorView(), R.id.tvPanelNotifCount));

		chat.performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatScreen.class.getName(), open.getComponent().getClassName());
		ChatThread thread = (ChatThread) open.getSerializableExtra(ChatScreen.extraThreadKey);
		assertEquals(friend, thread.userNumber);
		// The opened thread carries the friend's number and the thread id 1 as a string.
		assertEquals("1", thread.threadId);
	}
}
