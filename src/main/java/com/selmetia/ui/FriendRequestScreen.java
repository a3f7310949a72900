/*
 * Shows an incoming friend request and lets the user accept or decline it. onCreate reads the
 * contact for the "key-user-id" extra, clears its notification, and shows the profile stored for
 * it, or fetches the profile from the server when none is stored. onResponse stores the fetched
 * profile and shows it. Accepting or declining sends the matching presence through CacheManager,
 * updates or removes the contact, deletes the notification and closes the screen. The loading flag
 * drives the action-bar loader.
 */
package com.selmetia.ui;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.UserInfo;
import com.selmetia.model.structUser;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.xmpp.CacheManager;

import org.jivesoftware.smack.packet.Presence.Type;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestScreen extends ActionBarActivity implements ApiResponseListener {

	GifDecoderView loader = null;
	boolean loading = false;
	String friendId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		structUser user = new structUser();
		// Only missing extras are rejected here; the key itself is not checked.
		if (extras == null)
			throw new RuntimeException("Send friend id or GTFO");

		String userId = extras.getString("key-user-id");
		Helpers.cancelNotification(userId);
		user = HowfarDatabaseHelper.getInstance().getContact(userId, true);
		Logger.logInfo("user:" + user.toString());
		// The contact's number becomes friendId, the key for every later lookup and presence.
		friendId = user.number;

		UserInfo info = HowfarDatabaseHelper.getInstance().getProfile(friendId);
		// getUserId() of -1 marks that no profile is stored yet, and only then is it fetched
		// from the server.
		if (info.getUserId() != -1)
			showRequest(info);
		else
			loadProfile();
	}

	final void loadProfile() {
		Bundle params = new Bundle();
		params.putString("api", "getprofile");
		params.putString("friend_username",
				(friendId.startsWith("+") ? friendId : "+" + friendId));

		loading = true;
		updateLoader();
		ApiRequests.sendSessionRequest(this, params, this, false);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClickFriendRequestAccepted(View v) {
		structUser user = HowfarDatabaseHelper.getInstance().getContact(friendId, false);

		// Sending subscribed grants the request; when friendStatus is 2, a subscribe is sent back
		// as well, and the contact is then saved with status 3.
		CacheManager.getInstance().sendPresence(friendId, Type.subscribed);
		if (user.friendStatus == 2)
			CacheManager.getInstance().sendPresence(friendId, Type.subscribe);
		user.friendStatus = 3;
		CacheManager.getInstance().updateUser(user);
		HowfarDatabaseHelper.getInstance().deleteNotification(friendId);
		finish();

	}

	public void onClickFriendRequestDeclined(View v) {

		structUser user = HowfarDatabaseHelper.getInstance().getContact(friendId, false);
		// Sending unsubscribed refuses the request, and the contact is removed from the cache.
		CacheManager.getInstance().sendPresence(friendId, Type.unsubscribed);
		CacheManager.getInstance().removeUser(user);
		HowfarDatabaseHelper.getInstance().deleteNotification(friendId);
		finish();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.clear();
		getMenuInflater().inflate(R.menu.menu_tc, menu);
		bindMenuLoader(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void bindMenuLoader(Menu menu) {
		MenuItem item = menu.findItem(R.id.id_menu_loader);
		View view = MenuItemCompat.getActionView(item);
		if (view != null) {
			loader = (GifDecoderView) view.findViewById(R.id.ivABLoader);
			if (loader != null) {
				setupLoaderClick();
			}
			// The menu may be built after the request has started, so the loader is synced to
			// loading here.
			if (loader != null && loading) {
				loader.setReplaceWithRefresh(true);
				loader.play("preloader.gif");
			} else if (loader != null && !loading) {
				loader.stop();
			}
		}
	}

	final void updateLoader() {
		// The isPlaying check avoids a second animation thread, since each play call starts a new
		// one.
		if (loader != null && loading && !loader.isPlaying()) {
			loader.play("preloader.gif");
		} else if (loader != null && !loading) {
			loader.stop();
		}
	}

	private void setupLoaderClick() {
		loader.setOnClickListener(new FriendRequestClickListener(this));
	}

	private void showRequest(UserInfo info) {

		String gender = info.getGender() == 0 ? "M" : "F";
		String name = info.getName();
		// An empty name falls back to the number.
		if (name.length() == 0)
			name = info.number;

		String imageName = info.getImage();
		String dist = info.distance;
		try {
			double distance = Double.parseDouble(dist);
			// Rounds to two decimals: "3.14159" becomes 314.159, rounds to 314, and shows as "3.14
			// km".
			distance = Math.round(distance * 100) / 100.0;
			dist = distance + " km";
		} catch (Exception e) {
			e.printStackTrace();
			dist = "-";
		}

		TextView txt = (TextView) findViewById(R.id.idtvFriendText);
		txt.setText(getString(R.string.hf_x_wants_to_friend, name));

		txt = (TextView) findViewById(R.id.idtvFriendNameAgeSex);
		// The age slot of the string is filled with an empty string.
		txt.setText(getString(R.string.hf_friend_name_age_sex, name, "", gender));

		txt = (TextView) findViewById(R.id.idtvFriendDistance);
		txt.setText(dist);

		// The status text is set only when it is non-empty; fetched profiles always have one
		// because parseProfile supplies a default.
		if (info.status.length() > 0) {
			txt = (TextView) findViewById(R.id.idtvFriendStatus);
			txt.setText(info.status);
		}

		if (imageName != null && imageName.length() > 0) {
			ImageView img = (ImageView) findViewById(R.id.idivDP);
			String url = AppConfig.serverUrl + "/hafa/" + imageName;
			ImageLoader.getInstance().displayImage(url, img);
		}
	}

	private UserInfo parseProfile(JSONObject json) {

		UserInfo info = new UserInfo();
		// The server's "id" is stored in userId, the same field the -1 check uses to tell
		// whether a profile is stored.
		info.setUserId(json.optLong("id"));
		info.setName(json.optString("name"));
		info.setAbout(json.optString("about"));
		info.setImage(json.optString("img"));
		info.setAge(json.optInt("age"));
		info.setGender(json.optInt("gender"));
		info.setLikes(json.optString("likes"));
		info.setHates(json.optString("hates"));
		info.setLatitude(json.optString("latitude"));
		info.setLongitude(json.optString("longititude"));
		info.setStatus(json.optString("user_status"));
		info.number = friendId;
		// Distance is kept as text and parsed in showRequest.
		info.distance = json.optString("distance");

		if (info.status == null || info.status.length() == 0)
			info.status = getString(R.string.hf_default_status);

		return info;
	}

	@Override
	public void onComplete() {
		loading = false;
		updateLoader();
	}

	@Override
	public void onResponse(String data) {

		try {
			JSONObject json = new JSONObject(data);
			UserInfo info = parseProfile(json);
			UserInfo prev = HowfarDatabaseHelper.getInstance().getProfile(friendId);
			// The profile is inserted when none is stored yet and updated otherwise.
			if (prev.getUserId() == -1) {
				HowfarDatabaseHelper.getInstance().insertProfile(info);
			} else {
				HowfarDatabaseHelper.getInstance().updateProfile(info);
			}

			// optLong gives 0 for a missing "id", so only an explicit -1 from the server stops the
			// request from showing.
			if (info.getUserId() != -1)
				showRequest(info);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// loading is cleared here as well as in onComplete, so the loader stops whichever callback
		// comes.
		loading = false;
		updateLoader();

	}
}
