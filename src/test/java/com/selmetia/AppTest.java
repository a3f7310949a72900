package com.selmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetia.contacts.ContactSync;
import com.selmetia.contacts.ContactsSyncObserver;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.location.LocationTracker;
import com.selmetia.network.AppConfig;
import com.selmetia.network.HttpHelper;
import com.selmetia.util.FileDownloader;
import com.selmetia.util.Prefs;
import com.selmetia.xmpp.CacheManager;

import apiserver.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each test gets the server replacement on this machine, and the app's settings point at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

	protected ApiServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
		AppConfig.serverUrl = server.url();
		AppConfig.syncServerUrl = server.url();
		AppConfig.xmppHost = "127.0.0.1";
		AppConfig.xmppPort = 5222;
		AppConfig.xmppServiceName = "localhost";
		context = RuntimeEnvironment.getApplication();
		// a late thread of the last test may have made a singleton anew, on that test's files
		forgetSingletons();
		earlierThreads = Thread.getAllStackTraces().keySet();
	}

	@After
	public void stopServer() throws Exception {
		// the app's chat connection closes first, so that no packet starts app work after the wait
		CacheManager chat = (CacheManager) singleton(CacheManager.class);
		if (chat != null) {
			chat.close();
			waitFor(() -> !chat.isConnected());
		}
		for (XMPPTCPConnection connection : peers) {
			if (connection.isConnected())
				connection.disconnect();
		}
		awaitAppThreads();
		forgetSingletons();
		HttpHelper.busy = false;
		server.stop();
	}

	/** The app's singletons outlive a test in Robolectric's sandbox; each test starts afresh. */
	private static void forgetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {CacheManager.class, HowfarDatabaseHelper.class,
				LocationTracker.class, ContactsSyncObserver.class, FileDownloader.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		forgetCopiedNumbers();
	}

	/**
	 * Lets the app's background threads that this test started end (5 s at most), so that none
	 * of them writes into the next test's database.
	 */
	private void awaitAppThreads() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && appThreadsRunning()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private Set<Thread> earlierThreads;

	/** Whether a thread of the app's class of that simple name runs. */
	protected static boolean running(String threadClass) {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getSimpleName().equals(threadClass));
	}

	private boolean appThreadsRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (earlierThreads.contains(t.getKey())) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().startsWith("com.selmetia.")) {
					return true;
				}
			}
		}
		return false;
	}

	// the numbers of the last phone-book copy live in a static map that outlives a test
	private static void forgetCopiedNumbers() throws Exception {
		Field copied = ContactSync.class.getDeclaredField("numbersById");
		copied.setAccessible(true);
		copied.set(null, null);
	}

	private static Object singleton(Class<?> c) throws Exception {
		Field f = c.getDeclaredField("instance");
		f.setAccessible(true);
		return f.get(null);
	}

	private static long lastNumber;

	/** A phone number (no "+") that no earlier test or run has used on prosody. */
	protected static synchronized String newNumber() {
		lastNumber = Math.max(lastNumber + 1, System.currentTimeMillis() % 10000000000L);
		return "1" + String.format("%010d", lastNumber);
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while (for work that has no visible end). */
	protected void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A screen laid over another hides it and takes the taps meant for the one below. */
	protected static void assertCovers(View root) {
		assertTrue(root.isClickable());
		assertEquals(255, ((ColorDrawable) root.getBackground()).getAlpha());
	}

	/** Clicks the view labelled so on the activity's screen (the layouts name no ids for them). */
	protected static void click(Activity activity, String label) {
		View view = labelled(activity.findViewById(android.R.id.content), label);
		if (view == null)
			throw new AssertionError("no view " + label);
		assertTrue(view.performClick());
	}

	private static View labelled(View view, String label) {
		if (view instanceof TextView && view.isClickable() && ((TextView) view).getText().toString().equals(label))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = labelled(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** A red JPEG picture of the given size. */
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

	/**
	 * The number (no "+") as a synced row of the copied phone book (tb_contact_data) under the
	 * contact id, with the friend_status; an app user (1) or not (0).
	 */
	protected void contact(int contactId, String number, int friendStatus, int appUser) {
		ContentValues row = new ContentValues();
		row.put("data_contact_id", contactId);
		row.put("data_contact_data_id", contactId);
		row.put("contact_number", "+" + number);
		row.put("contact_e_number", number);
		row.put("friend_status", friendStatus);
		row.put("friend_resource", "hafa");
		row.put("friend_presence", 0);
		row.put("contact_status", 1);
		row.put("data_contact_app_user", appUser);
		HowfarDatabaseHelper.getInstance(context).insertRow("tb_contact_data", row);
	}

	private final List<XMPPTCPConnection> peers = new ArrayList<>();

	/**
	 * The user's own chat client on prosody: a plain Smack connection, logged in with the user's
	 * pin, that answers no subscription by itself and keeps in received the messages and presences
	 * it is sent. The test's end closes it.
	 */
	protected XMPPTCPConnection peer(String number, List<Packet> received) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		peers.add(connection);
		connection.connect();
		connection.addPacketListener(received::add, p -> p instanceof Message || p instanceof Presence);
		connection.login("+" + number, server.user(number).pin, "peer");
		connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		return connection;
	}

	protected XMPPTCPConnection peer(String number) throws Exception {
		return peer(number, new CopyOnWriteArrayList<>());
	}

	/** Whether a peer received a presence of the type from the number. */
	protected static boolean got(List<Packet> received, Presence.Type type, String from) {
		return received.stream().anyMatch(p -> p instanceof Presence && ((Presence) p).getType() == type
				&& p.getFrom().startsWith("+" + from + "@"));
	}

	/** POSTs a form to the server as another client would; returns the JSON reply. */
	protected JSONObject api(String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(server.url() + "/api/index.php")
				.openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = con.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The app of another user uploading a picture (sendfile, multipart); returns the URL the server gives it. */
	protected String upload(String number, String session, byte[] data) throws Exception {
		String boundary = "b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] fields = { "api", "sendfile", "username", "+" + number, "sessionid", session, "fileType", "image/jpeg" };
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

	/** Registers a user on the server (sendsms, verifysms) and names it; returns its session id. */
	protected String register(String number, String name) throws Exception {
		api("api", "sendsms", "username", "+" + number, "cc", "1");
		String pin = server.lastPin(number);
		String session = api("api", "verifysms", "username", "+" + number, "pin", pin)
				.getString("sessionid");
		api("api", "saveprofile", "username", "+" + number, "sessionid", session, "name", name,
				"age", "1990", "gender", "0");
		return session;
	}

	/** Registers the user and stores on the device what the app keeps after logging in. */
	protected void logIn(String number, String name) throws Exception {
		String session = register(number, name);
		Prefs.putString(context, "user-name", number);
		Prefs.putString(context, "username", name);
		Prefs.putString(context, "pin", server.user(number).pin);
		Prefs.putString(context, "session-id", session);
		Prefs.putBoolean(context, "user-logged-in", true);
		Prefs.putBoolean(context, "user-profile-setup", true);
	}
}
