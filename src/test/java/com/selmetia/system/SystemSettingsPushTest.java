/*
 * Tests SettingScreen's menu and the push path through GCMIntentService. The push helper
 * broadcasts an intent to the app's receiver, takes the service intent the receiver starts and
 * runs GCMIntentService with it; message wraps a JSON payload in the notification extra. One test
 * checks that a token is registered and unregistered on the server. It then checks that a type
 * 1003 message gives a notification and a stored row keyed by post id, and that chat messages each
 * get a notification keyed by their thread's row id, made with the thread helper. A push received
 * while logged out must change nothing.
 */
package com.selmetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selmetia.AppTest;
import com.selmetia.GCMIntentService;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.ChatThread;
import com.selmetia.ui.AllContactsScreen;
import com.selmetia.ui.ChatScreen;
import com.selmetia.ui.CommentsActivity;
import com.selmetia.ui.EditProfileScreen;
import com.selmetia.ui.SettingScreen;
import com.selmetia.ui.TourScreen;
import com.selmetia.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen; push registration and push messages. */
public class SystemSettingsPushTest extends AppTest {

	Intent nextScreen() {
		return shadowOf((Application) context).getNextStartedActivity();
	}

	@Test
	public void settingsShowAboutOpenTourAccountInviteAndCloseOnKill() {
		SettingScreen screen = Robolectric.buildActivity(SettingScreen.class).setup().get();

		click(screen, "About");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The About text is built from the version code and name, separated by two CRLF pairs.
		assertEquals("Version Code = 1\r\n\r\nVersion Name = 1.0", shadowOf(about).getMessage().toString());
		click(screen, "Tour");
		Intent tour = nextScreen();
		assertEquals(TourScreen.class.getName(), tour.getComponent().getClassName());
		// A tour opened from settings must carry show-invite false; reading it with a default of
		// true makes a missing extra fail the test.
		assertFalse(tour.getBooleanExtra("show-invite", true));
		click(screen, "Account");
		assertEquals(EditProfileScreen.class.getName(), nextScreen().getComponent().getClassName());
		click(screen, "Invite friends");
		assertEquals(AllContactsScreen.class.getName(), nextScreen().getComponent().getClassName());

		// The local kill_yourself broadcast must finish the screen; idling the looper delivers it
		// first.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("kill_yourself"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	/** Hands an intent to the GCM receiver as the push service would, and runs the service it starts. */
	ServiceController<GCMIntentService> push(Intent intent) {
		// GCM broadcasts carry the app's package name as their category, so adding it lets the
		// receiver's filter match.
		context.sendBroadcast(intent.addCategory(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver only starts the service, and Robolectric only records that start, so the
		// service is checked by class name, then built with the forwarded intent and run.
		Intent forwarded = shadowOf((Application) context).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), forwarded.getComponent().getClassName());
		return Robolectric.buildService(GCMIntentService.class, forwarded).create().startCommand(0, 1);
	}

	Intent message(String json) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notification", json);
	}

	NotificationManager notifications() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushRegistersItsTokenAndShowsCommentsAndChats() throws Exception {
		String me = newNumber(), friend = newNumber();
		logIn(me, "Mary");
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "7" + me));
		waitFor(() -> server.pushTokens(me).contains("7" + me));
		// Unregistration uses the unregistered extra with the same token, and the server's token
		// list must then be empty.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "7" + me));
		waitFor(() -> server.pushTokens(me).isEmpty());

		// For a type 1003 message, name "42" becomes both the notification id and the key-post-id
		// of the CommentsActivity intent. The stored notification row must have notif_typ 1.
		push(message("{\"type\":1003,\"from\":\"" + friend + "\",\"name\":\"42\",\"message\":\"Fred commented\"}"));
		waitFor(() -> shadowOf(notifications()).getNotification(42) != null);
		Notification comment = shadowOf(notifications()).getNotification(42);
		Intent open = shadowOf(comment.contentIntent).getSavedIntent();
		assertEquals(CommentsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("42", open.getStringExtra("key-post-id"));
		assertTrue(open.getBooleanExtra("key-open-profile", false));
		Cursor c = HowfarDatabaseHelper.getInstance().queryNotifications();
		assertTrue(c.moveToFirst());
		assertEquals("42", c.getString(c.getColumnIndex("notif_id")));
		assertEquals("Fred commented", c.getString(c.getColumnIndex("notif_text")));
		assertEquals(1, c.getInt(c.getColumnIndex("notif_typ")));
		c.close();

		String other = newNumber();
		// The threads exist before the messages arrive; insertRow returns each thread's row id,
		// and that id is the id of the chat's notification.
		long threadId = thread(friend), otherThreadId = thread(other);
		push(message("{\"from\":\"" + friend + "\",\"message\":\"hello\"}"));
		push(message("{\"from\":\"" + other + "\",\"message\":\"hi\"}"));
		// Only other's notification is waited for before friend's notification is read.
		waitFor(() -> shadowOf(notifications()).getNotification((int) otherThreadId) != null);
		Notification chat = shadowOf(notifications()).getNotification((int) threadId);
		assertEquals("hello", shadowOf(chat).getContentText().toString());
		open = shadowOf(chat.contentIntent).getSavedIntent();
		assertEquals(ChatScreen.class.getName(), open.getComponent().getClassName());
		// each chat in the tray opens its own thread
		assertEquals(friend, ((ChatThread) open.getSerializableExtra(ChatScreen.extraThreadKey)).userNumber);
		open = shadowOf(shadowOf(notifications()).getNotification((int) otherThreadId).contentIntent).getSavedIntent();
		assertEquals(other, ((ChatThread) open.getSerializableExtra(ChatScreen.extraThreadKey)).userNumber);
	}

	/**
	 * Inserts a minimal chat_threads row for the number and returns its row id.
	 */
	long thread(String number) {
		ContentValues thread = new ContentValues();
		thread.put("user_numbers", number);
		thread.put("user_names", "Fred");
		thread.put("user_images", "");
		thread.put("last_message", "hi");
		thread.put("updated_time", "");
		thread.put("thread_type", 0);
		thread.put("thread_seen", 1);
		return HowfarDatabaseHelper.getInstance().insertRow("chat_threads", thread);
	}

	@Test
	public void pushIsIgnoredWhenLoggedOut() throws Exception {
		// With no login, the service must stop itself without posting a notification, storing a
		// row or creating a session-id.
		ServiceController<GCMIntentService> service = push(message("{\"type\":1003,\"name\":\"7\",\"message\":\"m\"}"));
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertEquals(0, HowfarDatabaseHelper.getInstance().countNotifications());
		assertNull(Prefs.getString("session-id", null));
	}
}
