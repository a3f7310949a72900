package com.selmetia.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

import com.selmetia.AppTest;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.ui.ChatScreen;
import com.selmetia.xmpp.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The chat jobs' tests: the app's user "me" and a friend who is a second, plain Smack user on prosody. */
public abstract class ChatPeerTest extends AppTest {

	protected String me, friend, friendSession;
	private final List<XMPPTCPConnection> peers = new ArrayList<>();

	/**
	 * Logs the app's user in and registers the friend on the server (and so on prosody); the friend is
	 * in the phone book as an app user whose profile is not fetched yet, as after a contact sync.
	 */
	protected void twoUsers() throws Exception {
		me = newNumber();
		friend = newNumber();
		logIn(me, "Ada");
		friendSession = register(friend, "Bob");
		ContentValues contact = new ContentValues();
		contact.put("data_contact_id", 1);
		contact.put("data_contact_data_id", 1);
		contact.put("contact_number", "+" + friend);
		contact.put("contact_e_number", friend);
		contact.put("friend_status", 3);
		contact.put("friend_resource", "hafa");
		contact.put("friend_presence", 0);
		contact.put("contact_status", 1);
		contact.put("data_contact_app_user", 1);
		HowfarDatabaseHelper.getInstance(context).insertRow("tb_contact_data", contact);
	}

	/** The friend logged in to prosody with a plain Smack connection. */
	protected XMPPTCPConnection peer(String number) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		peers.add(connection);
		connection.connect();
		connection.login("+" + number, server.user(number).pin, "peer");
		return connection;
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

	/** Opens the chat with a number the way its callers do: the stored thread (or a new one) under extraNumberKey. */
	protected ActivityController<ChatScreen> openChat(String number) throws Exception {
		Bundle extras = new Bundle();
		extras.putSerializable(ChatScreen.extraNumberKey, HowfarDatabaseHelper.getInstance(context).getChatThread(number));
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

	/** A JPEG picture of the given size. */
	protected static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	protected static File file(File file, byte[] data) throws Exception {
		Files.write(file.toPath(), data);
		return file;
	}

	/** The friend's app uploading a picture (sendfile, multipart); returns the URL the server gives it. */
	protected String upload(byte[] data) throws Exception {
		String boundary = "b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] fields = { "api", "sendfile", "username", "+" + friend, "sessionid", friendSession, "fileType", "image/jpeg" };
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"p.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection con = (HttpURLConnection) new URL(server.url() + "/api/index.php").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.getOutputStream().write(body.toByteArray());
		try (InputStream in = con.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("picture");
		}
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

	@After
	public void closePeers() {
		for (XMPPTCPConnection connection : peers) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
