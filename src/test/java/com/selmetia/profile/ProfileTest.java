/*
 * Exercises own, friend's and stranger's profiles against the test API server, the app's SQLite
 * cache and an XMPP connection acting for Fred. maryAndFred logs Mary in, registers Fred and, for
 * any status of 0 or more, adds him to her contacts with that status. With status 3, HomeScreen
 * opens Fred in ProfileFragment; with -1 he has no contact row and opens in NearbyProfileFragment.
 * friendStatus reads the contact row back, pickAndCrop answers the gallery and crop requests a
 * screen makes, and gotMessage finds Mary's chat messages among the packets Fred received. The J25
 * test builds ProfileScreen through show, which holds the server's lock during setup.
 */
package com.selmetia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.fragments.NearbyProfileFragment;
import com.selmetia.fragments.ProfileFragment;
import com.selmetia.ui.EditProfileScreen;
import com.selmetia.ui.HomeScreen;
import com.selmetia.ui.ProfileScreen;
import com.selmetia.util.Prefs;
import com.selmetia.xmpp.CacheManager;

import apiserver.ApiServer;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J21-J25: own, a friend's and a stranger's profile, the wall, editing, ProfileScreen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends ProfileSupport {

	String me, friend, fredSession;

	/** Mary is logged in; Fred is an app user, in her contacts with the given friend_status. */
	void maryAndFred(int friendStatus) throws Exception {
		me = newNumber();
		friend = newNumber();
		logIn(me, "Mary");
		fredSession = register(friend, "Fred");
		// A negative status skips the contact row entirely, which friendStatus then reports as -1.
		if (friendStatus >= 0)
			contact(1, friend, friendStatus, 1);
	}

	int friendStatus(String number) {
		Cursor c = HowfarDatabaseHelper.getInstance().queryWith("tb_contact_data", new String[] { "friend_status" },
				"contact_e_number=?", new String[] { number }, null);
		try {
			// A number has at most one contact row, and -1 stands for none, so callers can tell a
			// missing contact from any stored status.
			assertTrue(c.getCount() <= 1);
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/** Answers the gallery pick the screen started with a new JPEG, then runs the crop it asks for. */
	void pickAndCrop(Activity activity) throws Exception {
		File picture = file(File.createTempFile("pick", ".jpg"), jpeg(300, 200));
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
		// RESULT_OK is passed whatever code the cropper set; only its result intent is forwarded.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
	}

	boolean gotMessage(List<Packet> received, String body) {
		// Mary's address begins with "+", her number and "@", so the prefix matches her messages
		// from any resource.
		return received.stream().anyMatch(p -> p instanceof Message && p.getFrom().startsWith("+" + me + "@")
				&& body.equals(((Message) p).getBody()));
	}

	// ---- J21

	@Test
	public void ownProfileShowsTimelineAndSyncedFavouritesAndATapOpensTheFriend() throws Exception {
		maryAndFred(3);
		// The post goes to Mary's own timeline, with no receiver.
		api("api", "addpost", "username", "+" + me, "sessionid", Prefs.getString(context, "session-id", ""),
				"text", "hello wall", "post_type", "private");

		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.findViewById(R.id.tv_profile).performClick();
		View v = top(home, ProfileFragment.class).getView();
		waitFor(() -> text(v, R.id.tv_name).equals("Mary"));
		// On her own profile the action row is hidden; the friend's profile below shows it.
		assertEquals(View.GONE, v.findViewById(R.id.ll_profile_actions).getVisibility());
		LinearLayout posts = v.findViewById(R.id.ll_posts_container);
		waitFor(() -> posts.getChildCount() == 1);
		assertEquals("hello wall", text(posts.getChildAt(0), R.id.tv_postContent));
		// Fred had no cached name: userinfo fills it, and the favourites row shows him
		LinearLayout favourites = v.findViewById(R.id.ll_fav_container);
		waitFor(() -> favourites.getChildCount() == 1);
		// The name is read from the local profile cache, so the fetch must have stored Fred's
		// name, not only displayed it.
		assertEquals("Fred", HowfarDatabaseHelper.getInstance().getProfile(friend).getName());

		favourites.getChildAt(0).findViewById(R.id.iv_dp).performClick();
		View fred = top(home, ProfileFragment.class).getView();
		// fred != v waits for a new fragment's view, because top returns as soon as any
		// ProfileFragment is on top, and Mary's already is.
		waitFor(() -> fred != v && text(fred, R.id.tv_name).equals("Fred"));
		assertEquals(View.VISIBLE, fred.findViewById(R.id.ll_profile_actions).getVisibility());
	}

	// ---- J22

	@Test
	public void writeOnAFriendsWallWithAPicture() throws Exception {
		maryAndFred(3);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// onItemAction opens the profile for a number; with status 3 this is ProfileFragment.
		home.onItemAction(friend);
		View v = top(home, ProfileFragment.class).getView();
		waitFor(() -> text(v, R.id.tv_name).equals("Fred"));
		v.findViewById(R.id.tv_write_on_wall).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.ll_write_on_wall).getVisibility());

		// nothing written: refused
		v.findViewById(R.id.btn_post).performClick();
		assertEquals("You cannot share an empty post", ShadowToast.getTextOfLatestToast());

		((EditText) v.findViewById(R.id.et_message)).setText("Hi Fred");
		v.findViewById(R.id.tv_add_photo).performClick();
		// The photo link starts the gallery pick on the home screen, which pickAndCrop then
		// answers.
		pickAndCrop(home);
		v.findViewById(R.id.btn_post).performClick();
		waitFor(() -> server.posts().size() == 1);
		ApiServer.Post post = server.posts().get(0);
		assertEquals(me, post.author);
		// The receiver is Fred, so the post went onto his wall.
		assertEquals(friend, post.receiver);
		assertEquals("Hi Fred", post.text);
		assertNotNull(server.file(post.image));
		// the form is cleared and the timeline reloads with the post
		LinearLayout posts = v.findViewById(R.id.ll_posts_container);
		waitFor(() -> posts.getChildCount() == 1);
		// The picture post's text is read from tv_caption.
		assertEquals("Hi Fred", text(posts.getChildAt(0), R.id.tv_caption));
		assertEquals("", text(v, R.id.et_message));
	}

	// ---- J23

	@Test
	public void strangerGetsAFriendRequestAndAMessageOverChat() throws Exception {
		maryAndFred(-1);
		api("api", "saveprofile", "username", "+" + friend, "sessionid", fredSession, "status", "Sailing");
		List<Packet> received = new CopyOnWriteArrayList<>();
		// received is filled by Fred's connection and read by got and gotMessage, so a
		// copy-on-write list lets it be appended to while the test iterates it.
		peer(friend, received);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.onItemAction(friend);
		View v = top(home, NearbyProfileFragment.class).getView();
		// The stranger's name line goes on after the name, hence startsWith.
		waitFor(() -> text(v, R.id.tv_name).startsWith("Fred"));
		assertEquals("Sailing", text(v, R.id.tv_user_status));

		// not yet on chat: the message is kept
		v.findViewById(R.id.tv_message).performClick();
		EditText message = v.findViewById(R.id.etMessageToStranger);
		message.setText("Hi Fred");
		v.findViewById(R.id.btnSendMessageToStranger).performClick();
		// Sending before chat has connected is refused, and the text stays in the field.
		assertEquals("Not connected to chat", ShadowToast.getTextOfLatestToast());
		assertEquals("Hi Fred", message.getText().toString());

		CacheManager.getInstance(context).reconnect();
		waitFor(() -> CacheManager.getInstance().isConnected());
		TextView add = v.findViewById(R.id.tv_add_as_friend);
		add.performClick();
		assertEquals("Request sent", add.getText().toString());
		// Asking sets the local status to 1 and sends Fred a subscribe presence.
		assertEquals(1, friendStatus(friend));
		waitFor(() -> got(received, Presence.Type.subscribe, me));

		v.findViewById(R.id.btnSendMessageToStranger).performClick();
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		// The message arrives with "subscription->" in front of its text.
		waitFor(() -> gotMessage(received, "subscription->Hi Fred"));
		add.performClick();
		// Once the request is on record, a second tap only gets a toast.
		assertEquals("Friend request already sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void acceptingFromTheProfileOfOneWhoAskedMakesAFriend() throws Exception {
		maryAndFred(-1);
		List<Packet> received = new CopyOnWriteArrayList<>();
		XMPPTCPConnection fred = peer(friend, received);
		CacheManager.getInstance(context).reconnect();
		waitFor(() -> CacheManager.getInstance().isConnected());
		Presence request = new Presence(Presence.Type.subscribe);
		request.setTo("+" + me + "@localhost");
		// Fred asks Mary with a subscribe presence, and her client records it as status 2.
		fred.sendPacket(request);
		waitFor(() -> friendStatus(friend) == 2);
		// as a tap in the nearby grid opens someone who is no friend
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.getSupportFragmentManager().beginTransaction()
				.add(R.id.frame_container, NearbyProfileFragment.newInstance(friend, "2.5")).commitNow();
		View v = top(home, NearbyProfileFragment.class).getView();
		v.findViewById(R.id.tv_add_as_friend).performClick();
		// Accepting moves the status from 2 to 3 and answers Fred with subscribed plus a subscribe
		// of Mary's own.
		assertEquals(3, friendStatus(friend));
		waitFor(() -> got(received, Presence.Type.subscribed, me) && got(received, Presence.Type.subscribe, me));
	}

	@Test
	public void refreshingAStrangersProfileUpdatesTheCachedOne() throws Exception {
		maryAndFred(-1);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.onItemAction(friend);
		View v = top(home, NearbyProfileFragment.class).getView();
		waitFor(() -> text(v, R.id.tv_name).startsWith("Fred,"));
		api("api", "saveprofile", "username", "+" + friend, "sessionid", fredSession, "name", "Freddy");
		View loader = home.findViewById(R.id.ivABLoader);
		// The refresh is started by tapping the action-bar loader once it has stopped after the
		// first load.
		waitFor(() -> !((com.selmetia.ui.GifDecoderView) loader).isPlaying());
		loader.performClick();
		waitFor(() -> text(v, R.id.tv_name).startsWith("Freddy,"));
		Cursor c = HowfarDatabaseHelper.getInstance().queryWith("tb_friend_profiles", new String[] { "user_name" },
				"user_profile_number=?", new String[] { friend }, null);
		// A single row for Fred shows the refresh updated his cached profile in place rather than
		// adding one.
		assertEquals(1, c.getCount());
		c.close();
		assertEquals("Freddy", HowfarDatabaseHelper.getInstance().getProfile(friend).getName());
	}

	// ---- J24

	@Test
	public void editOwnProfile() throws Exception {
		maryAndFred(-1);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.findViewById(R.id.tv_profile).performClick();
		ProfileFragment profile = top(home, ProfileFragment.class);
		View v = profile.getView();
		// the screen saves only on Wi-Fi or mobile data
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		waitFor(() -> text(v, R.id.tv_name).equals("Mary"));
		profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_profile));
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		EditProfileScreen edit = Robolectric.buildActivity(EditProfileScreen.class, started.intent).setup().get();
		EditText name = (EditText) edit.findViewById(R.id.et_Name);
		assertEquals("Mary", name.getText().toString());

		// A one-letter name is refused, and the screen stays open.
		name.setText("M");
		shadowOf(edit).clickMenuItem(R.id.action_save_profile);
		assertEquals("Please enter a valid name", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		name.setText("Mark");
		((EditText) edit.findViewById(R.id.et_about)).setText("I sail");
		((EditText) edit.findViewById(R.id.et_likes)).setText("wind");
		((EditText) edit.findViewById(R.id.et_hates)).setText("calm");
		// the picker starts at the stored year of birth
		edit.onClickEditAge(edit.findViewById(R.id.tvAgeVal));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker age = (NumberPicker) shadowOf(dialog).getView();
		assertEquals(1990, age.getValue());
		age.setValue(1980);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chosen year shows on the screen once the dialog's positive button is tapped.
		waitFor(() -> text(edit.getWindow().getDecorView(), R.id.tvAgeVal).equals("1980"));
		// the avatar offers camera or gallery
		edit.findViewById(R.id.iv_dp).performClick();
		// Item 1 is the gallery, which pickAndCrop expects as ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pickAndCrop(edit);

		shadowOf(edit).clickMenuItem(R.id.action_save_profile);
		// Saving uploads the profile and finishes with RESULT_OK; the server's user and the name
		// and picture preferences are checked next.
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		ApiServer.User user = server.user(me);
		assertEquals("Mark", user.name);
		assertEquals("I sail", user.about);
		assertEquals("wind", user.likes);
		assertEquals("calm", user.hates);
		assertEquals("1980", user.age);
		assertNotNull(server.file(user.picture));
		assertEquals("Mark", Prefs.getString(context, "username", ""));
		// The stored user-image preference is the picture id the server keeps for the user.
		assertEquals(user.picture, Prefs.getString(context, "user-image", ""));

		// Handing the edit result to the home screen refreshes the open profile at once, so its
		// fields are checked without waiting.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("Mark", text(v, R.id.tv_name));
		assertEquals("I sail", text(v, R.id.tv_about));
		assertEquals("1980", text(v, R.id.tv_age));
	}

	// ---- J25

	ProfileScreen show(String number) {
		// Robolectric runs the looper between the start steps: the server answers once the
		// screen is shown, as it would on a device
		synchronized (server) {
			return Robolectric.buildActivity(ProfileScreen.class,
					new Intent(context, ProfileScreen.class).putExtra("user-number", number)).setup().get();
		}
	}

	@Test
	public void profileScreenShowsAFriendsOrAStrangersProfile() throws Exception {
		maryAndFred(3);
		String stranger = newNumber();
		register(stranger, "Sam");

		ProfileScreen screen = show(friend);
		View v = top(screen, ProfileFragment.class).getView();
		waitFor(() -> text(v, R.id.tv_name).equals("Fred"));
		// opened from a chat: no open-chat row
		assertEquals(View.GONE, v.findViewById(R.id.idllOpenChat).getVisibility());

		// Sam is not in Mary's contacts, so ProfileScreen shows him in NearbyProfileFragment.
		ProfileScreen other = show(stranger);
		View s = top(other, NearbyProfileFragment.class).getView();
		waitFor(() -> text(s, R.id.tv_name).startsWith("Sam"));
	}
}
