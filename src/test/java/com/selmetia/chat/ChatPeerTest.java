package com.selmetia.chat;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import com.selmetia.AppTest;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.ui.ChatScreen;
import com.selmetia.xmpp.CacheManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The chat jobs' tests: the app's user "me" and a friend who is a second, plain Smack user on prosody. */
public abstract class ChatPeerTest extends AppTest {

	protected String me, friend, friendSession;

	/**
	 * Logs the app's user in and registers the friend on the server (and so on prosody); the friend is
	 * in the phone book as an app user whose profile is not fetched yet, as after a contact sync.
	 */
	protected void twoUsers() throws Exception {
		me = newNumber();
		friend = newNumber();
		logIn(me, "Ada");
		friendSession = register(friend, "Bob");
		contact(1, friend, 3, 1);
	}

	protected static PacketCollector chats(XMPPTCPConnection connection) {
		return connection.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	/** A chat message from the peer to the app's user. */
	protected void say(XMPPTCPConnection peer, String text) throws Exception {
		Message message = new Message("+" + me + "@localhost", Message.Type.chat);
		message.setBody(text);
		peer.sendPacket(message);
	}

	/** Opens the chat with a number the way its callers do: the stored thread (or a new one) under extraThreadKey. */
	protected ActivityController<ChatScreen> openChat(String number) throws Exception {
		Bundle extras = new Bundle();
		extras.putSerializable(ChatScreen.extraThreadKey, HowfarDatabaseHelper.getInstance(context).getChatThread(number));
		ActivityController<ChatScreen> chat = Robolectric
				.buildActivity(ChatScreen.class, new Intent(context, ChatScreen.class).putExtras(extras)).setup();
		waitFor(() -> CacheManager.getInstance(context).isConnected());
		return chat;
	}

	/** Types the text in the chat and taps send. */
	protected static void send(ChatScreen chat, String text) {
		((EditText) chat.findViewById(R.id.id_et_ChatText)).setText(text);
		chat.findViewById(R.id.id_tv_SendChat).performClick();
	}

	/** The XMPP block list of the app's user, as prosody keeps it (asked over a second session). */
	protected String blockList() throws Exception {
		XMPPTCPConnection self = peer(me);
		IQ get = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<blocklist xmlns='urn:xmpp:blocking'/>";
			}
		};
		PacketCollector reply = self.createPacketCollector(new PacketIDFilter(get.getPacketID()));
		self.sendPacket(get);
		String xml = reply.nextResultOrThrow().toXML().toString();
		self.disconnect();
		return xml;
	}

	/** The rows of the one chat thread with the number, oldest first. */
	protected Cursor messages(String number) {
		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance(context);
		return db.queryThreadDetails(db.getChatThread(number).threadId);
	}
}
