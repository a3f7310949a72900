/*
 * Exercises one-to-one text chat in ChatScreen between the app's user and a second XMPP user. It
 * covers sending and receiving with storage in the thread, refusal of empty text, and the swap
 * between the send and attach buttons. It also checks the emoji panel toggle and that a message
 * without an id is still kept. Push notifications must go out only while the friend is offline.
 * The settings screen's block and unblock are checked on the server, in the XMPP block list and in
 * the chat's disabled inputs, and dialling is checked too.
 */
package com.selmetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.ui.ChatScreen;
import com.selmetia.ui.ChatSettingScreen;
import com.selmetia.xmpp.CacheManager;

import apiserver.ApiServer;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat with a friend (text), chat settings, push to an offline friend. */
public class ChatTest extends ChatPeerTest {

	@Test
	public void textGoesToTheFriendAndTheAnswerIsStoredInTheThread() throws Exception {
		twoUsers();
		XMPPTCPConnection bob = peer(friend);
		PacketCollector toBob = chats(bob);
		ChatScreen chat = openChat(friend).get();
		// the friend's profile is fetched (userinfo) and names the chat
		waitFor(() -> "Bob".equals(chat.getSupportActionBar().getTitle()));

		send(chat, "hello Bob");
		// Waits up to 10 s for the message. The sender is the app user's bare JID followed by a
		// resource, so only the prefix is compared.
		Message got = (Message) toBob.nextResult(10000);
		assertEquals("hello Bob", got.getBody());
		assertTrue(got.getFrom().startsWith("+" + me + "@localhost"));
		// The input is cleared once the text has been sent.
		assertEquals("", ((EditText) chat.findViewById(R.id.id_et_ChatText)).getText().toString());

		say(bob, "hi Ada");
		ListView list = (ListView) chat.findViewById(R.id.id_chat_lv_ChatContainer);
		// The sent message is row 0 and the reply is row 1.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("hi Ada", ((TextView) row.findViewById(R.id.id_tv_UserMessage)).getText().toString());

		assertEquals("hi Ada", HowfarDatabaseHelper.getInstance(context).getChatThread(friend).lastMessage);
		Cursor rows = messages(friend);
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals("hello Bob", rows.getString(rows.getColumnIndex("user_message")));
		// Rows come back oldest first: the sent row has direction 0 and the received one has
		// direction 1.
		assertEquals(0, rows.getInt(rows.getColumnIndex("message_direction")));
		rows.moveToNext();
		assertEquals(1, rows.getInt(rows.getColumnIndex("message_direction")));
	}

	@Test
	public void emptyTextIsRefusedAndTypingSwapsTheSendAndAttachButtons() throws Exception {
		twoUsers();
		ChatScreen chat = openChat(friend).get();
		EditText input = (EditText) chat.findViewById(R.id.id_et_ChatText);
		View send = chat.findViewById(R.id.id_tv_SendChat);
		View attach = chat.findViewById(R.id.id_iv_SendFile);

		send.performClick();
		assertEquals(chat.getString(R.string.toast_can_not_send_empty_message), ShadowToast.getTextOfLatestToast());
		// The refusal stores nothing in the thread.
		assertEquals(0, HowfarDatabaseHelper.getInstance(context).countRows("chat_thread_details"));

		// Whitespace alone counts as empty, so send stays hidden. Text with any visible character
		// shows send and hides attach.
		input.setText("   ");
		assertEquals(View.GONE, send.getVisibility());
		assertEquals(View.VISIBLE, attach.getVisibility());
		input.setText(" hi ");
		assertEquals(View.VISIBLE, send.getVisibility());
		assertEquals(View.GONE, attach.getVisibility());
	}

	@Test
	public void theSmileyOpensAndClosesTheEmojiPanel() throws Exception {
		twoUsers();
		ChatScreen chat = openChat(friend).get();

		chat.findViewById(R.id.id_iv_ShowSmiley).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		// The first tap shows the panel and the second tap dismisses the same dialog.
		assertTrue(panel.isShowing());

		chat.findViewById(R.id.id_iv_ShowSmiley).performClick();
		assertFalse(panel.isShowing());
	}

	@Test
	public void aMessageWithoutAnIdIsStillStored() throws Exception {
		twoUsers();
		XMPPTCPConnection bob = peer(friend);
		ListView list = (ListView) openChat(friend).get().findViewById(R.id.id_chat_lv_ChatContainer);
		Message message = new Message("+" + me + "@localhost", Message.Type.chat);
		// ID_NOT_AVAILABLE sends the packet without an id, and the app must still store the
		// message and list it.
		message.setPacketID(Packet.ID_NOT_AVAILABLE);
		message.setBody("no id");
		bob.sendPacket(message);
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void aMessageToAnOfflineFriendAlsoGoesToPushButNotToAnOnlineOne() throws Exception {
		twoUsers();
		ChatScreen chat = openChat(friend).get();
		send(chat, "are you there");
		// The friend has no session yet, so the app counts them as offline and also posts a push.
		// The push's recipient and sender carry a + that the test strips before comparing.
		waitFor(() -> server.pushes().size() == 1);
		ApiServer.Push push = server.pushes().get(0);
		assertEquals(friend, push.to().replace("+", ""));
		assertEquals(me, new JSONObject(push.notification()).getString("from").replace("+", ""));
		assertEquals("are you there", new JSONObject(push.notification()).getString("message"));

		// online, and the app subscribed to the friend's presence
		XMPPTCPConnection bob = peer(friend);
		// accept_all approves the app's presence subscription automatically, so the friend's
		// presence reaches the app and marks them online.
		bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		PacketCollector toBob = chats(bob);
		CacheManager.getInstance(context).subscribe(friend);
		waitFor(() -> !CacheManager.getInstance(context).isUserOffline("+" + friend));
		send(chat, "now online");
		waitFor(() -> {
			Message got = (Message) toBob.pollResult();
			return got != null && got.getBody().equals("now online");
		});
		// The pause gives any late push time to appear before checking that the count is still 1.
		settle(500);
		assertEquals(1, server.pushes().size());
	}

	@Test
	public void settingsBlockOnTheServerAndInXmppDisableTheChatAndUnblockAndDial() throws Exception {
		twoUsers();
		ActivityController<ChatScreen> controller = openChat(friend);
		ChatScreen chat = controller.get();
		waitFor(() -> "Bob".equals(chat.getSupportActionBar().getTitle()));

		chat.onOptionsItemSelected(new RoboMenuItem(R.id.id_ab_chat_settings));
		Intent intent = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatSettingScreen.class.getName(), intent.getComponent().getClassName());
		// The chat is paused and stopped as it would be behind the settings screen. Restarting it
		// later makes it read the block status again.
		controller.pause().stop();
		ChatSettingScreen settings = Robolectric.buildActivity(ChatSettingScreen.class, intent).setup().get();
		assertEquals("Bob", ((TextView) settings.findViewById(R.id.idtvName)).getText().toString());
		assertEquals("+" + friend, ((TextView) settings.findViewById(R.id.idtvNumber)).getText().toString());

		Button block = (Button) settings.findViewById(R.id.idbtBlockUnblock);
		assertEquals(settings.getString(R.string.hf_block), block.getText().toString());
		block.performClick();
		assertEquals(settings.getString(R.string.hf_unblock), block.getText().toString());
		// The local status changes on the click. The server and the XMPP block list catch up
		// afterwards, so the test waits for them.
		assertEquals(1, HowfarDatabaseHelper.getInstance(context).getBlockStatus(friend));
		waitFor(() -> server.blocks(me).contains(friend));
		assertTrue(blockList().contains("+" + friend + "@localhost"));

		controller.restart().resume();
		// While blocked, the send button, the text input and the smiley button are all disabled.
		assertFalse(chat.findViewById(R.id.id_tv_SendChat).isEnabled());
		assertFalse(chat.findViewById(R.id.id_et_ChatText).isEnabled());
		assertFalse(chat.findViewById(R.id.id_iv_ShowSmiley).isEnabled());

		block.performClick();
		assertEquals(settings.getString(R.string.hf_block), block.getText().toString());
		waitFor(() -> !server.blocks(me).contains(friend));
		assertFalse(blockList().contains("+" + friend + "@localhost"));

		// Dial starts an ACTION_CALL to tel:+ followed by the friend's number.
		settings.onClickDial(block);
		Intent call = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+" + friend, call.getDataString());
	}
}
