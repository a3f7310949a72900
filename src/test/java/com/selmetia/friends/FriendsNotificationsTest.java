/*
 * Checks the friend-request and notification flows. XMPP subscribe presences create notification
 * rows; tapping a row opens FriendRequestScreen or CommentsActivity; accepting or declining
 * answers the requester with presences. openNotifications builds HomeScreen and opens the
 * notifications panel, filling home and list, which row and tap then read. tap waits for a message
 * to appear, clicks it and returns the intent it started. Presences arrive either from a peer
 * connection through the server or by being handed straight to CacheManager.processPacket. Further
 * tests cover how the notification adapter reuses a row's image view and how a requester's profile
 * that is not yet stored gets loaded.
 */
package com.selmetia.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.GCMIntentService;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.ui.CommentsActivity;
import com.selmetia.ui.FriendRequestScreen;
import com.selmetia.ui.HomeScreen;
import com.selmetia.util.Prefs;
import com.selmetia.xmpp.CacheManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Accept or decline a friend request, the notifications list. */
public class FriendsNotificationsTest extends FriendsTestBase {

	HomeScreen home;
	ListView list;

	private void openNotifications() throws Exception {
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.findViewById(R.id.rlPanelNotifications).performClick();
		settle(200);
		list = (ListView) home.findViewById(R.id.list_notifications);
	}

	/** The row whose message is the text; -1 if none. */
	private int row(String message) {
		// Rows are rebuilt through getView with no recycled view, so rows that are not laid out
		// are found too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_notif_message)).getText().toString().equals(message))
				return i;
		return -1;
	}

	private Intent tap(String message) throws Exception {
		// The index is computed again after the wait, since rows may arrive while waiting.
		waitFor(() -> row(message) >= 0);
		list.performItemClick(null, row(message), 0);
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * from is left null for packets a peer sends over its own connection. It is set to a full
	 * address with a resource when the packet goes straight to processPacket.
	 */
	private static Presence presence(Presence.Type type, String from, String to) {
		Presence p = new Presence(type);
		p.setFrom(from);
		p.setTo(to);
		return p;
	}

	@Test
	public void friendRequestAcceptedOrDeclined() throws Exception {
		String me = newNumber(), ann = newNumber(), bob = newNumber();
		logIn(me, "Me");
		register(ann, "Ann");
		register(bob, "Bob");
		// Copy-on-write lists, so packets added from other threads and the reads inside waitFor do
		// not conflict.
		List<Packet> annGot = new CopyOnWriteArrayList<>(), bobGot = new CopyOnWriteArrayList<>();
		XMPPTCPConnection annChat = peer(ann, annGot), bobChat = peer(bob, bobGot);
		// The app's own XMPP connection is reconnected and awaited before the peers send, so both
		// subscribe presences have somewhere to arrive.
		CacheManager.getInstance(context).reconnect();
		waitFor(() -> CacheManager.getInstance().isConnected());
		annChat.sendPacket(presence(Presence.Type.subscribe, null, "+" + me + "@localhost"));
		bobChat.sendPacket(presence(Presence.Type.subscribe, null, "+" + me + "@localhost"));
		// Both requests must already be stored as notifications when the list is first built.
		waitFor(() -> HowfarDatabaseHelper.getInstance().countNotifications() == 2);
		openNotifications();

		// Ann's request: her profile, accepted
		Intent intent = tap("Ann wants to be your friend");
		FriendRequestScreen screen = Robolectric.buildActivity(FriendRequestScreen.class, intent).setup().get();
		assertEquals("Ann wants to be your friend", ((TextView) screen.findViewById(R.id.idtvFriendText)).getText().toString());
		// The middle part of the name, age and sex line is empty for this user, which leaves two
		// spaces before the sex letter.
		assertEquals("Ann  M", ((TextView) screen.findViewById(R.id.idtvFriendNameAgeSex)).getText().toString());
		screen.onClickFriendRequestAccepted(null);
		// Accepting finishes the screen at once. The answering presences are sent later, so they
		// are awaited.
		assertTrue(screen.isFinishing());
		// Accepting returns both subscribed and a subscribe of its own, as XMPP needs for a
		// subscription in both directions.
		waitFor(() -> got(annGot, Presence.Type.subscribed, me) && got(annGot, Presence.Type.subscribe, me));
		assertTrue(HowfarDatabaseHelper.getInstance().isFriend(ann));

		// Bob's request, declined
		screen = Robolectric.buildActivity(FriendRequestScreen.class, tap("Bob wants to be your friend")).setup().get();
		screen.onClickFriendRequestDeclined(null);
		waitFor(() -> got(bobGot, Presence.Type.unsubscribed, me));
		assertFalse(HowfarDatabaseHelper.getInstance().isFriend(bob));
		// Declining sends only unsubscribed. After both requests are handled, no notifications are
		// left.
		assertEquals(0, HowfarDatabaseHelper.getInstance().countNotifications());
	}

	@Test
	public void notificationsOpenCommentsAndFriendRequestsAndRefresh() throws Exception {
		String me = newNumber(), ann = newNumber(), bob = newNumber();
		logIn(me, "Me");
		String annSession = register(ann, "Ann");
		register(bob, "Bob");
		// Ann comments on my post; its push reaches the app
		String postId = api("api", "addpost", "username", "+" + me, "sessionid", Prefs.getString(context, "session-id", ""),
				"text", "Hello", "post_type", "public").getJSONObject("post_object").getString("id");
		// The post and the comment go through the HTTP api as the two users, and the comment makes
		// the server record a push.
		api("api", "postcomment", "username", "+" + ann, "sessionid", annSession, "postid", postId, "comment", "Nice");
		// The recorded push payload is wrapped in a GCM receive intent and handled synchronously
		// by calling onHandleIntent on the created service.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("notification", server.pushes().get(0).notification());
		Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
		// and Ann asks to be a friend
		CacheManager.getInstance(context).processPacket(presence(Presence.Type.subscribe, "+" + ann + "@localhost/test", "+" + me + "@localhost"));
		openNotifications();

		Intent comments = tap("Ann commented on your post: Nice");
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		// The comments screen receives the post id under key-post-id.
		assertEquals(postId, comments.getStringExtra("key-post-id"));
		// the requester's name comes with userinfo
		Intent request = tap("Ann wants to be your friend");
		assertEquals(FriendRequestScreen.class.getName(), request.getComponent().getClassName());

		// a request that comes while the list is open shows after a tap on the loader
		CacheManager.getInstance(context).processPacket(presence(Presence.Type.subscribe, "+" + bob + "@localhost/test", "+" + me + "@localhost"));
		View loader = home.findViewById(R.id.ivABLoader);
		waitFor(() -> !((com.selmetia.ui.GifDecoderView) loader).isPlaying());
		loader.performClick();
		waitFor(() -> row("Bob wants to be your friend") >= 0);
		// Three rows: the comment and the two friend requests.
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void aRowWithoutPictureShowsThePlaceholderInAViewThatShowedAPicture() throws Exception {
		String me = newNumber(), ann = newNumber(), bob = newNumber();
		logIn(me, "Me");
		String annSession = register(ann, "Ann");
		String url = upload(ann, annSession, jpeg(64, 64));
		// The uploaded file's name, the part of the URL after its last slash, becomes ann's
		// picture, so ann's row has an image to load.
		server.user(ann).picture = url.substring(url.lastIndexOf('/') + 1);
		register(bob, "Bob");
		contact(1, ann, 0, 1);
		contact(2, bob, 0, 1);
		CacheManager.getInstance(context).processPacket(presence(Presence.Type.subscribe, "+" + ann + "@localhost/test", "+" + me + "@localhost"));
		CacheManager.getInstance(context).processPacket(presence(Presence.Type.subscribe, "+" + bob + "@localhost/test", "+" + me + "@localhost"));
		openNotifications();
		waitFor(() -> HowfarDatabaseHelper.getInstance().hasProfile(bob) && row("Ann wants to be your friend") >= 0);

		// A null convert view gives a fresh row. Once its avatar no longer shows the dummy
		// drawable, ann's picture has loaded into it.
		View view = list.getAdapter().getView(row("Ann wants to be your friend"), null, list);
		ImageView avatar = view.findViewById(R.id.iv_notif_dp);
		waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.dummy);
		// The same view is passed back as the convert view for bob's row, and bob has no picture.
		// The avatar must fall back to the dummy drawable instead of keeping ann's image.
		list.getAdapter().getView(row("Bob wants to be your friend"), view, list);
		assertEquals(R.drawable.dummy, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void friendRequestOfUserWithoutStoredProfileLoadsIt() throws Exception {
		String me = newNumber(), eve = newNumber();
		logIn(me, "Me");
		// eve's gender and status are saved only on the server, under eve's own session. The
		// request screen must fetch them and shows gender 1 as F.
		api("api", "saveprofile", "username", "+" + eve, "sessionid", register(eve, "Eve"), "gender", "1", "status", "Hi all");
		CacheManager.getInstance(context).processPacket(presence(Presence.Type.subscribe, "+" + eve + "@localhost/test", "+" + me + "@localhost"));
		Intent intent = new Intent(context, FriendRequestScreen.class)
				.putExtra("key-user-id", HowfarDatabaseHelper.getInstance().getContact(eve, false).id);
		FriendRequestScreen screen = Robolectric.buildActivity(FriendRequestScreen.class, intent).setup().get();
		TextView text = (TextView) screen.findViewById(R.id.idtvFriendText);
		// The text appears only once the profile is loaded, so it is awaited. The profile is then
		// also found in the local database.
		waitFor(() -> "Eve wants to be your friend".equals(text.getText().toString()));
		assertEquals("Eve  F", ((TextView) screen.findViewById(R.id.idtvFriendNameAgeSex)).getText().toString());
		assertEquals("Hi all", ((TextView) screen.findViewById(R.id.idtvFriendStatus)).getText().toString());
		assertEquals("Eve", HowfarDatabaseHelper.getInstance().getProfile(eve).getName());
	}
}
