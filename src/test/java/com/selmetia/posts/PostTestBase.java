package com.selmetia.posts;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selmetia.AppTest;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.ui.HomeScreen;
import com.selmetia.util.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A logged-in user "Ada" (me) on a device with Wi-Fi, and the home screen's activity feed. */
abstract class PostTestBase extends AppTest {

	String me, session;
	HomeScreen home;
	ListView feed;

	@Before
	public void logInOnline() throws Exception {
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		me = newNumber();
		logIn(me, "Ada");
		session = Prefs.getString(context, "session-id", "");
	}

	/** A private post by number (signed in as session) on wall's wall; returns the post id. */
	long post(String number, String session, String text, String wall) throws Exception {
		JSONObject reply = api("api", "addpost", "username", "+" + number, "sessionid", session, "text", text,
				"post_type", "private", "receiver_id", "+" + wall);
		return reply.getJSONObject("post_object").getLong("id");
	}

	/** Opens the home screen and waits until its activity feed shows rows posts. */
	void openFeed(int rows) throws Exception {
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		feed = (ListView) home.findViewById(R.id.list_activities);
		waitFor(() -> feed.getAdapter().getCount() == rows && feed.getChildCount() == rows);
	}

	/** Taps the ⋮ of feed row 0; returns the popup's list of items. */
	ListView tapMore() throws Exception {
		feed.getChildAt(0).findViewById(R.id.ivPostMoreOptions).performClick();
		settle(100);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return find(popup.getContentView(), ListView.class);
	}

	/** The ids of the popup's items. */
	static List<Integer> ids(ListView menu) {
		List<Integer> ids = new ArrayList<>();
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((android.view.MenuItem) adapter.getItem(i)).getItemId());
		}
		return ids;
	}

	/** Taps the popup item with this id. */
	void pick(ListView menu, int id) throws Exception {
		int position = ids(menu).indexOf(id);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, id);
		settle(100);
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	<T extends Fragment> T shown(Class<T> type) {
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	/** The cached tb_app_posts rows: {post_id, post_text, post_comment_count, post_page_number}. */
	static List<String[]> rows() {
		List<String[]> rows = new ArrayList<>();
		Cursor c = HowfarDatabaseHelper.getInstance().getReadableDatabase().rawQuery(
				"select post_id, post_text, post_comment_count, post_page_number from tb_app_posts", null);
		while (c.moveToNext()) {
			rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
		}
		c.close();
		return rows;
	}
}
