/*
 * Runs the chat-history list on the home screen against the test server. A message from the friend
 * creates one thread, whose row shows the last message and an unread count of 1. Opening the
 * thread clears the unread count. The row's swipe actions then block the friend after a
 * confirmation and unblock them, each checked on the server and in the local database. Finally,
 * delete removes the thread and its messages.
 */
package com.selmetia.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.ui.ChatScreen;
import com.selmetia.ui.HomeScreen;
import com.selmetia.xmpp.CacheManager;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Chat history: list, open, block/unblock, delete. */
public class ChatHistoryTest extends ChatPeerTest {

	@Test
	public void historyListsOpensBlocksUnblocksAndDeletesAThread() throws Exception {
		twoUsers();
		XMPPTCPConnection bob = peer(friend);
		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance(context);
		// The app's XMPP session has to be connected before the friend speaks, so the test waits
		// on that after the reconnect.
		CacheManager.getInstance(context).reconnect();
		waitFor(() -> CacheManager.getInstance(context).isConnected());
		say(bob, "hi from Bob");
		// One details row means the incoming message has been stored, so the history list will
		// have something to show.
		waitFor(() -> db.countRows("chat_thread_details") == 1);

		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.findViewById(R.id.bm_iv_chat_history).performClick();
		settle(100);
		ListView list = (ListView) home.findViewById(R.id.id_ch_lv_History);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("hi from Bob", ((TextView) row.findViewById(R.id.tv_nav_chat_lastmessage)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.tv_msgCounter)).getText().toString());
		// the unknown number's profile is fetched (userinfo)
		waitFor(() -> db.hasProfile(friend));

		// The row click only records the start of ChatScreen. The test builds that activity from
		// the recorded intent, and opening it marks the thread read.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		ChatScreen chat = Robolectric.buildActivity(ChatScreen.class, open).setup().get();
		assertEquals(1, ((ListView) chat.findViewById(R.id.id_chat_lv_ChatContainer)).getAdapter().getCount());
		assertEquals(0, db.countUnread(db.getChatThread(friend).threadId));

		row.findViewById(R.id.idtvSwipeBlock).performClick();
		// Blocking asks for confirmation, and the positive button sends the block to the server
		// and records status 1 locally.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.blocks(me).contains(friend));
		assertEquals(1, db.getBlockStatus(friend));
		// The row is rebuilt so that its label shows the new block status.
		row = list.getAdapter().getView(0, null, list);
		assertEquals(home.getString(R.string.hf_unblock),
				((TextView) row.findViewById(R.id.idtvSwipeBlock)).getText().toString());

		// Unblocking takes effect on a single click, with no dialog.
		row.findViewById(R.id.idtvSwipeBlock).performClick();
		waitFor(() -> !server.blocks(me).contains(friend));
		assertEquals(0, db.getBlockStatus(friend));

		// Delete empties the adapter and both thread tables at once.
		row.findViewById(R.id.idtvSwipeDelete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, db.countRows("chat_threads"));
		assertEquals(0, db.countRows("chat_thread_details"));
	}
}
