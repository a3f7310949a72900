package com.selmetia.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ChatListener;
import com.selmetia.model.UserInfo;
import com.selmetia.model.structUser;
import com.selmetia.network.AppConfig;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;
import com.selmetia.util.TimeFormatter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * The app's one chat (XMPP) connection. Login, connect, disconnect and roster work run one at a
 * time on a single background thread. Own and peer JIDs are "+<number>@" + serviceName; incoming
 * chat messages not taken by the chat listener are stored in chat_threads/chat_thread_details, and
 * presence is kept in tb_contact_data.friend_presence.
 */
public class CacheManager implements ConnectionListener, PacketListener, PacketFilter {

	private static CacheManager instance = null;

	XMPPConnection connection = null;
	String serviceName = AppConfig.xmppServiceName;
	String userName = "";
	volatile boolean loginRunning = false;
	ChatListener chatListener = null;

	private final Context context;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	// the user-image value whose picture was last handed to the vCard
	private String savedImage = null;

	private CacheManager(Context context) {
		this.context = context;
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context.getApplicationContext());
		}
		return instance;
	}

	public static CacheManager getInstance() {
		return getInstance(HowfarApplication.appContext);
	}

	// ---- hooks of LoginTask and ConnectTask

	void createConnection() {
		// a connection left from an earlier attempt is dropped with its listeners
		if (connection != null) {
			connection.removeConnectionListener(this);
			connection.removePacketListener(this);
			if (connection.isConnected()) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		serviceName = AppConfig.xmppServiceName;
		ConnectionConfiguration config = new ConnectionConfiguration(AppConfig.xmppHost, AppConfig.xmppPort, serviceName);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// presence goes out in afterLogin, once the listeners are in place
		config.setSendPresence(false);
		connection = new XMPPTCPConnection(config);
	}

	void configureConnection() {
		// the server's block list pushes are not parsed
		ProviderManager.addIQProvider("block", "urn:xmpp:blocking", new NullIqProvider());
		ProviderManager.addIQProvider("unblock", "urn:xmpp:blocking", new NullIqProvider());
	}

	void onConnected() {
		Logger.logChat("Connected on xmpp to " + AppConfig.xmppHost + ":" + AppConfig.xmppPort);
	}

	void prepareLogin() {
		// subscription requests are answered by the user (FriendRequestScreen)
		connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
	}

	void onLoggedIn() {
		Logger.logChat("Logged in on xmpp as +" + userName + "@" + serviceName);
		// ends LoginTask's loop
		loginRunning = false;
	}

	void afterLogin() {
		new FileTransferManager(connection).addFileTransferListener(new IncomingFileListener(this));
		pushStatus();
		notifyFinish(true, null);
	}

	/**
	 * Sends the available presence, with the user's profile status as its status text.
	 */
	void pushStatus() {
		if (!isConnected())
			return;
		Presence presence = new Presence(Presence.Type.available);
		UserInfo me = HowfarDatabaseHelper.getInstance().getProfile(userName);
		if (me.status != null && me.status.length() > 0)
			presence.setStatus(me.status);
		sendPacket(presence);
	}

	void onConnectFinished() {
		notifyFinish(isConnected(), null);
	}

	/**
	 * Stores one incoming message: the sender's thread is created or updated, then the message
	 * row is added, and "hafa_update_chat_threads" is broadcast. jid is the sender's number, with
	 * or without "+".
	 */
	void saveIncomingMessage(String jid, String message, String messageId, int messageType, String direction, String seen) {
		String number = jid.startsWith("+") ? jid.substring(1) : jid;
		HowfarDatabaseHelper database = HowfarDatabaseHelper.getInstance();
		String timeStamp = TimeFormatter.currentTimestamp();

		String lastMessage = message;
		if (message.startsWith("File|")) {
			String[] parts = message.split("\\|");
			lastMessage = "";
			if (parts.length > 1 && parts[1].toLowerCase().startsWith("image"))
				lastMessage = context.getString(R.string.rec_photo);
			if (parts.length > 1 && parts[1].toLowerCase().startsWith("video"))
				lastMessage = context.getString(R.string.rec_video);
		}

		UserInfo profile = database.getProfile(number);
		String name = profile.getName().length() > 0 ? profile.getName() : number;

		ContentValues threadValues = new ContentValues();
		threadValues.put("last_message", lastMessage);
		threadValues.put("updated_time", timeStamp);
		threadValues.put("thread_seen", seen);
		threadValues.put("thread_type", "0");

		String threadId;
		Cursor c = database.queryWith("chat_threads", new String[] { "_id" }, "user_numbers=?", new String[] { number }, null);
		if (c != null && c.moveToFirst()) {
			threadId = c.getString(0);
			database.updateById("chat_threads", threadValues, threadId);
		} else {
			threadValues.put("user_numbers", number);
			threadValues.put("user_names", name);
			threadValues.put("user_images", profile.getImage());
			threadId = String.valueOf(database.insertRow("chat_threads", threadValues));
		}
		if (c != null)
			c.close();

		ContentValues chatValues = new ContentValues();
		chatValues.put("thread_id", threadId);
		chatValues.put("user_id", number);
		chatValues.put("user_name", name);
		chatValues.put("user_message", message);
		chatValues.put("message_id", messageId);
		chatValues.put("message_time", timeStamp);
		chatValues.put("message_direction", direction);
		chatValues.put("message_seen", seen);
		chatValues.put("message_type", messageType);
		database.insertRow("chat_thread_details", chatValues);

		context.sendBroadcast(new Intent("hafa_update_chat_threads"));
	}

	// ---- ConnectionListener

	@Override
	public void connected(XMPPConnection connection) {
		Logger.logChat("xmpp connected");
	}

	@Override
	public void authenticated(XMPPConnection connection) {
		Logger.logChat("xmpp authenticated");
	}

	@Override
	public void connectionClosed() {
		Logger.logChat("xmpp connection closed");
		notifyFinish(false, null);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Logger.logChatError("xmpp connection closed on error: " + e.getMessage());
		notifyFinish(false, e);
	}

	@Override
	public void reconnectingIn(int seconds) {
		Logger.logChat("xmpp reconnecting in " + seconds);
	}

	@Override
	public void reconnectionSuccessful() {
		Logger.logChat("xmpp reconnected");
		pushStatus();
		notifyFinish(true, null);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Logger.logChatError("xmpp reconnection failed: " + e.getMessage());
		notifyFinish(false, e);
	}

	// ---- PacketFilter and PacketListener

	@Override
	public boolean accept(Packet packet) {
		if (packet instanceof Message) {
			Message message = (Message) packet;
			return message.getBody() != null && message.getType() != Message.Type.error;
		}
		return packet instanceof Presence;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof Message) {
			Message message = (Message) packet;
			// a message that came without an id gets one: message_id is stored NOT NULL
			if (message.getPacketID() == null)
				message.setPacketID(Packet.nextID());
			Logger.logMessage(message);
			ChatListener listener = chatListener;
			// an open chat with the sender stores the message itself
			if (listener != null && listener.onMessage(message))
				return;
			String body = message.getBody();
			saveIncomingMessage(numberOf(message.getFrom()), body, message.getPacketID(), body.startsWith("File|") ? 3 : 0, "1", "0");
			if (listener != null)
				listener.onNewMessage();
		} else if (packet instanceof Presence) {
			onPresence((Presence) packet);
		}
	}

	/**
	 * available/unavailable set friend_presence (the status text goes to the profile); subscribe
	 * is a friend request (friend_status 2 and a type 3 notification), answered at once for a
	 * friend; subscribed makes a friend (3), unsubscribed ends it (0).
	 */
	private void onPresence(Presence presence) {
		String number = numberOf(presence.getFrom());
		HowfarDatabaseHelper database = HowfarDatabaseHelper.getInstance();
		ContentValues values = new ContentValues();
		switch (presence.getType()) {
		case available:
			values.put("friend_presence", 1);
			database.updateByColumn("tb_contact_data", values, "contact_e_number", number);
			if (presence.getStatus() != null)
				new SaveContactThread(this, number, presence.getStatus()).start();
			break;
		case unavailable:
			values.put("friend_presence", 0);
			database.updateByColumn("tb_contact_data", values, "contact_e_number", number);
			break;
		case subscribe:
			if (database.isFriend(number)) {
				sendPresence(number, Presence.Type.subscribed);
				break;
			}
			values.put("friend_status", 2);
			if (database.hasContact(number)) {
				database.updateByColumn("tb_contact_data", values, "contact_e_number", number);
			} else {
				values.put("data_contact_id", 0);
				values.put("data_contact_data_id", 0);
				values.put("data_contact_app_user", 1);
				values.put("contact_status", 0);
				values.put("contact_e_number", number);
				values.put("contact_number", number);
				values.put("friend_resource", "hafa");
				values.put("friend_presence", 0);
				database.insertRow("tb_contact_data", values);
			}
			ContentValues notification = new ContentValues();
			notification.put("notif_id", number);
			notification.put("notif_text", "");
			notification.put("notif_typ", 3);
			database.insertRow("tb_notifs", notification);
			context.sendBroadcast(new Intent("hafa_update_notifications"));
			break;
		case subscribed:
			values.put("friend_status", 3);
			database.updateByColumn("tb_contact_data", values, "contact_e_number", number);
			break;
		case unsubscribed:
			values.put("friend_status", 0);
			database.updateByColumn("tb_contact_data", values, "contact_e_number", number);
			break;
		default:
			break;
		}
	}

	// ---- the app's calls

	/**
	 * true logs in (after sign-up), false closes the connection.
	 */
	public void setLoggedIn(boolean loggedIn) {
		if (loggedIn)
			reconnect();
		else
			close();
	}

	/**
	 * Logs in anew with the stored user name and pin, dropping any current connection.
	 */
	public void reset() {
		loginRunning = true;
		executor.execute(new LoginTask(this));
	}

	/**
	 * Logs in unless logged in or a login is under way.
	 */
	public void reconnect() {
		if (loginRunning || isConnected())
			return;
		loginRunning = true;
		executor.execute(new LoginTask(this));
	}

	/**
	 * Connected and logged in.
	 */
	public boolean isConnected() {
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	/**
	 * Stops a running login and disconnects.
	 */
	public void close() {
		loginRunning = false;
		executor.execute(new DisconnectTask(this));
	}

	public void setEnabled(boolean enabled) {
		setLoggedIn(enabled);
	}

	/**
	 * The contacts are synced (false): the connection logs in.
	 */
	public void setSyncing(boolean syncing) {
		if (!syncing)
			reconnect();
	}

	public void setChatListener(ChatListener listener) {
		chatListener = listener;
	}

	/**
	 * Sends a message to "+<number>@" + serviceName and returns its packet id.
	 */
	public String sendMessage(String number, String text, Message.Type type) {
		Message message = new Message(toJid(number), type);
		message.setBody(text);
		sendPacket(message);
		return message.getPacketID();
	}

	/**
	 * True unless the user's presence, as the roster knows it, is available.
	 */
	public boolean isUserOffline(String user) {
		if (!isConnected())
			return true;
		return !connection.getRoster().getPresence(toJid(user)).isAvailable();
	}

	public void sendPresence(String number, Presence.Type type) {
		Presence presence = new Presence(type);
		presence.setTo(toJid(number));
		sendPacket(presence);
	}

	/**
	 * Adds the number to the roster and asks for its presence.
	 */
	public void subscribe(String number) {
		executor.execute(new AddRosterEntryThread(this, "+" + plain(number)));
	}

	public void addContact(String number) {
		subscribe(number);
	}

	public void removeContact(String number) {
		removeEntry(number);
	}

	/**
	 * Removing the roster entry ends the subscriptions both ways.
	 */
	public void removeFriend(String number) {
		removeEntry(number);
	}

	/**
	 * Stores the user's friend_status.
	 */
	public void updateUser(structUser user) {
		ContentValues values = new ContentValues();
		values.put("friend_status", user.friendStatus);
		HowfarDatabaseHelper.getInstance().updateByColumn("tb_contact_data", values, "contact_e_number", plain(user.number));
	}

	/**
	 * A declined request: friend_status 0 and no roster entry.
	 */
	public void removeUser(structUser user) {
		ContentValues values = new ContentValues();
		values.put("friend_status", 0);
		HowfarDatabaseHelper.getInstance().updateByColumn("tb_contact_data", values, "contact_e_number", plain(user.number));
		removeEntry(user.number);
	}

	/**
	 * Blocks or unblocks the number on the server's block list (XEP-0191).
	 */
	public void setBlocked(String number, boolean blocked) {
		sendPacket(new BlockingIqPacket(this, Packet.nextID(), blocked ? "block" : "unblock", toJid(number)));
	}

	/**
	 * Sends the presence again, so contacts get the changed profile status.
	 */
	public void refresh() {
		if (isConnected())
			executor.execute(new ConnectTask(this, true));
	}

	/**
	 * Drops an image from the image loader's memory and disk caches.
	 */
	public void removeFromCache(String image) {
		String uri = image.startsWith("/") ? "file://" + image : image;
		ImageLoader imageLoader = ImageLoader.getInstance();
		MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
	}

	/**
	 * True while the user's picture (Prefs user-image) is not the one last saved to the vCard.
	 */
	public boolean hasPendingImage() {
		return !Prefs.getString("user-image", "").equals(savedImage);
	}

	/**
	 * Saves the picture at the path as the vCard avatar.
	 */
	public void saveImage(String path) {
		savedImage = Prefs.getString("user-image", "");
		executor.execute(new VCardSaveThread(this, path));
	}

	/**
	 * The contact's vCard avatar, or null when there is none or no connection. Blocks: call it off
	 * the UI thread.
	 */
	public Bitmap loadBitmap(String number) {
		if (!isConnected())
			return null;
		try {
			VCard vcard = new VCard();
			vcard.load(connection, toJid(number));
			byte[] avatar = vcard.getAvatar();
			if (avatar != null)
				return BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
		} catch (Exception e) {
			Logger.logChatError("No vcard avatar for " + number + ": " + e.getMessage());
		}
		return null;
	}

	// ---- helpers

	private void notifyFinish(boolean status, Exception e) {
		ChatListener listener = chatListener;
		if (listener != null)
			listener.onFinish(status, e);
	}

	private void sendPacket(Packet packet) {
		if (!isConnected()) {
			Logger.logChatError("Not connected, not sent: " + packet.toXML());
			return;
		}
		try {
			connection.sendPacket(packet);
		} catch (Exception e) {
			Logger.logChatError(e.getMessage());
		}
	}

	private void removeEntry(final String number) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (isConnected()) {
						Roster roster = connection.getRoster();
						RosterEntry entry = roster.getEntry(toJid(number));
						if (entry != null)
							roster.removeEntry(entry);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static String plain(String number) {
		return number.startsWith("+") ? number.substring(1) : number;
	}

	// "+123@host/res" -> "123"
	private static String numberOf(String from) {
		String number = from.contains("@") ? from.substring(0, from.indexOf("@")) : from;
		return plain(number);
	}

	private String toJid(String number) {
		if (number.contains("@"))
			return number;
		return "+" + plain(number) + "@" + serviceName;
	}
}
