/*
 * Tests the two home feeds, activities (private posts) and broadcasts (public posts), as
 * HomeScreen shows them and caches them in tb_app_posts by type and page. Posts are created
 * through the server API as the logged-in user. The screen is started with the location providers
 * switched on or off. Assertions read the list, the cache and the page requests logged under the
 * howfar:: tag. age moves every cached post's sync time back so the feeds treat the cache as
 * stale, and frames runs the main looper so the list lays out and reports scrolling.
 */
package com.selmetia.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.AppTest;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.ui.HomeScreen;
import com.selmetia.ui.LoginScreen;
import com.selmetia.util.Prefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The activity feed and the broadcasts, in pages of 10 cached in tb_app_posts. */
public class HomeFeedTest extends AppTest {

	private HomeScreen home;

	/** A post, with the latitude and longitude if given. */
	private void post(String type, String text, String... latLong) throws Exception {
		// The username is the stored user-name preference with a plus in front. Without a
		// location, lat and long are sent empty.
		api("api", "addpost", "username", "+" + Prefs.getString(context, "user-name", ""),
				"sessionid", Prefs.getString(context, "session-id", ""), "text", text, "post_type", type,
				"lat", latLong.length > 0 ? latLong[0] : "", "long", latLong.length > 0 ? latLong[1] : "");
	}

	private void start(boolean location) throws Exception {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS and network providers are always set to the same value, so location is either fully
		// on or fully off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location);
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
	}

	private ListView list() {
		return (ListView) home.findViewById(R.id.list_activities);
	}

	/** Opens a feed from the drawer and waits until it shows n posts. */
	private void open(int drawerItem, int n) throws Exception {
		home.findViewById(drawerItem).performClick();
		// list() is checked for null because the feed's list view may not exist yet right after
		// the tap.
		waitFor(() -> list() != null && list().getCount() == n);
		frames();
	}

	/** Lets the looper draw frames, so the list lays out and reports its scroll state. */
	private void frames() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Each pass idles the main looper for 20 ms of simulated time and sleeps 20 ms of real
			// time, ten passes in all. This lets both scheduled UI work and background threads
			// make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private void scrollToEnd() throws Exception {
		// Selecting the last row scrolls the list to its end, where the feed asks for the next
		// page.
		list().setSelection(list().getCount() - 1);
		frames();
		settle(1000);
	}

	/**
	 * where is spliced into the SQL, while its values are bound through args.
	 */
	private int cached(String where, String... args) {
		Cursor c = HowfarDatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
				"select count(*) from tb_app_posts where " + where, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * Pages are numbered from 0: page 0 holds the first ten posts of a type, and page 1 holds the
	 * next ones.
	 */
	private int cached(String type, int page) {
		return cached("post_type=? and post_page_number=?", type, String.valueOf(page));
	}

	/** Makes every cached post look fetched that many milliseconds earlier. */
	private void age(long millis) {
		// Only post_sync_time changes; the posts and their page numbers stay as they were.
		HowfarDatabaseHelper.getInstance(context).getWritableDatabase().execSQL(
				"update tb_app_posts set post_sync_time=post_sync_time-?", new Object[] {millis});
	}

	/** The pages the feeds asked the server for, in order. */
	private List<String> pagesLoaded() {
		List<String> pages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("howfar::")) {
			if (item.msg.startsWith("getting activities for page:")) {
				// The page number is the text after the first colon, untrimmed, so the assertions
				// expect values such as "0" and "1".
				pages.add(item.msg.substring(item.msg.indexOf(':') + 1));
			}
		}
		return pages;
	}

	@Test
	public void activitiesShowPagesOfTenAndMoreOnScroll() throws Exception {
		logIn(newNumber(), "Ada");
		// Twelve private posts fill page 0 with 10 and page 1 with 2. The one public post must
		// stay out of this feed and its cache.
		for (int i = 0; i < 12; i++) {
			post("private", "post " + i);
		}
		post("public", "a broadcast");
		start(true);
		waitFor(() -> list().getCount() == 10);
		assertEquals("Activities", home.getSupportActionBar().getTitle().toString());
		assertEquals(10, cached("private", 0));
		TextView author = (TextView) list().getChildAt(0).findViewById(R.id.tv_author);
		assertEquals("Ada", author.getText().toString());

		scrollToEnd();
		assertEquals(12, list().getCount());
		assertEquals(2, cached("private", 1));
		// The broadcasts were never opened, so no public post is cached.
		assertEquals(0, cached("public", 0));
	}

	@Test
	public void emptyFeedShowsItsMessageUntilRefreshed() throws Exception {
		logIn(newNumber(), "Ada");
		start(true);
		settle(1000);
		View empty = home.findViewById(R.id.idtvNoPostFound);
		assertEquals(0, list().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());

		// The coordinates 6.4531 and 3.3958 must show rounded to two decimals, as "6.45, 3.40".
		post("private", "first words", "6.4531", "3.3958");
		home.findViewById(R.id.ivABLoader).performClick();
		waitFor(() -> list().getCount() == 1);
		assertEquals(View.GONE, empty.getVisibility());
		// the post tells where it was written
		frames();
		TextView place = (TextView) list().getChildAt(0).findViewById(R.id.idtvPostLocation);
		assertEquals("6.45, 3.40", place.getText().toString());
		assertEquals(View.VISIBLE, place.getVisibility());
	}

	@Test
	public void anExpiredSessionIsToldAndLeadsToLogin() throws Exception {
		String me = newNumber();
		logIn(me, "Ada");
		post("private", "kept");
		start(true);
		waitFor(() -> list().getCount() == 1);
		// The session expires only after the first load, so only the reload meets it.
		server.expireSession(me);
		home.findViewById(R.id.ivABLoader).performClick();
		waitFor(() -> "User Session is not valid".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginScreen.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The post cached before the failed reload is still there.
		assertEquals(1, cached("post_text=?", "kept"));
	}

	@Test
	public void broadcastsAskForLocationFirst() throws Exception {
		logIn(newNumber(), "Ada");
		post("public", "hello all");
		start(false);
		settle(500);
		home.findViewById(R.id.tv_broadcast).performClick();
		settle(500);
		assertEquals("Broadcasts", home.getSupportActionBar().getTitle().toString());
		assertEquals(0, list().getCount());
		assertEquals(List.of("0"), pagesLoaded()); // the activities only: location is off

		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(100);
		// The dialog's positive button opens the location settings for a result. That intent is
		// replayed below after GPS is switched on.
		Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Coming back from settings with GPS on makes the broadcasts load page 0, which caches the
		// one public post.
		shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
		waitFor(() -> list().getCount() == 1);
		assertEquals(1, cached("public", 0));
	}

	@Test
	public void feedsKeepTheirOwnCachedPages() throws Exception {
		logIn(newNumber(), "Ada");
		for (int i = 0; i < 10; i++) {
			post("private", "post " + i);
		}
		post("public", "a broadcast");
		start(true);
		waitFor(() -> list().getCount() == 10);
		open(R.id.tv_broadcast, 1);
		// page 0 of the broadcasts leaves page 0 of the activities alone
		assertEquals(10, cached("private", 0));

		// long after, a new post waits on the server and both cached feeds are stale
		post("private", "post 10");
		// Ages the cache by 121 seconds, so the broadcasts are refreshed when opened. Afterwards
		// the activities must also reach the server, which the wait for the new post's cached row
		// proves.
		age(121000);
		open(R.id.tv_broadcast, 1);
		settle(1000);
		// refreshing the broadcasts does not make the activities look fresh: they sync too
		home.findViewById(R.id.tv_activities).performClick();
		waitFor(() -> cached("post_text=?", "post 10") == 1);
	}

	@Test
	public void staleLastPageIsFetchedAgainOnceNotInALoop() throws Exception {
		logIn(newNumber(), "Ada");
		for (int i = 0; i < 10; i++) {
			post("private", "post " + i);
		}
		start(true);
		waitFor(() -> list().getCount() == 10);
		scrollToEnd(); // page 1 is empty
		// Page 0 and the empty page 1 have each been requested once.
		assertEquals(List.of("0", "1"), pagesLoaded());

		// After ageing by 31 seconds, reopening the activities first shows the 10 cached posts.
		age(31000);
		open(R.id.tv_activities, 10); // shown from the cache
		scrollToEnd();
		// The long settle gives any repeated request time to reach the log. Exactly four entries
		// means the stale page 0 and then page 1 were each fetched once more, with no loop.
		settle(2000);
		// the stale page 0 is fetched once, then the next page is tried once
		assertEquals(List.of("0", "1", "0", "1"), pagesLoaded());
	}
}
