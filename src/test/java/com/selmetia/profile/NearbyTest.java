/*
 * Checks the nearby screens of HomeScreen against people placed on the test API server at chosen
 * latitudes due north of Mary's fixed 0,0 position. mary logs in and stores her position in
 * preferences with GPS enabled. person registers someone, saves their gender and reports their
 * location. openNearby opens the nearby fragment, whose place and city ViewPagers each hold pages
 * of GridViews. page finds a pager's page by its horizontal offset, and names reads the structUser
 * names an adapter holds. The filter tests open NearbyFilterFragment with openFilter and use tap
 * to wait for the action-bar loader to stop after each filter change.
 */
package com.selmetia.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.selmetia.R;
import com.selmetia.fragments.NearbyFragment;
import com.selmetia.fragments.NearbyFilterFragment;
import com.selmetia.fragments.NearbyProfileFragment;
import com.selmetia.fragments.ProfileFragment;
import com.selmetia.model.structUser;
import com.selmetia.ui.GifDecoderView;
import com.selmetia.ui.HomeScreen;
import com.selmetia.util.Prefs;
import com.selmetia.widgets.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** People nearby in the place and city pagers, and the filtered grid. */
public class NearbyTest extends ProfileSupport {

	HomeScreen home;

	/** Mary is logged in at 0,0 with location on. */
	void mary() throws Exception {
		logIn(newNumber(), "Mary");
		Prefs.putString(context, "latitude", "0.0");
		Prefs.putString(context, "longitude", "0.0");
		// Mary's position comes from the stored preferences; the location manager is only told
		// that GPS is enabled.
		shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** An app user at the latitude (0.01 degree is 1.11 km north of Mary); gender 0 male, 1 female. */
	String person(String name, double latitude, int gender) throws Exception {
		String number = newNumber();
		String session = register(number, name);
		api("api", "saveprofile", "username", number, "sessionid", session, "gender", "" + gender);
		// Only latitude varies, so a person's distance from Mary is the latitude times 111 km:
		// 0.02 gives 2.22.
		api("api", "updatelocation", "username", number, "sessionid", session, "lat", "" + latitude, "long", "0");
		return number;
	}

	View openNearby() throws Exception {
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.findViewById(R.id.tv_nav_nearby).performClick();
		return top(home, NearbyFragment.class).getView();
	}

	/** The grid of the pager's page as the pager shows it. */
	static GridView page(ViewPager pager, int index) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// A page's left edge is its index times the pager width, so the page is found
			// regardless of the order of the pager's children.
			if (child.getLeft() == index * pager.getWidth())
				return (GridView) child.findViewById(R.id.idgv);
		}
		throw new AssertionError("page " + index + " is not shown");
	}

	static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((structUser) adapter.getItem(i)).name);
		return names;
	}

	@Test
	public void placeAndCityPagersShowPeopleAndATapOpensTheirProfile() throws Exception {
		mary();
		String nina = person("Nina", 0.02, 1);
		String fred = person("Fred", 0.05, 0);
		person("Carl", 0.3, 0);
		// Fred is put in Mary's contacts, so his tap below opens ProfileFragment while Nina's
		// opens the stranger's profile.
		contact(1, fred, 3, 1);

		View v = openNearby();
		// Nina at 2.22 km and Fred at 5.55 km count for the place; Carl at 0.3 degrees, about 33
		// km, shows only in the city pager.
		waitFor(() -> text(v, R.id.idtvPlaceUsers).startsWith("2 active users in 0.00, 0.00")
				&& text(v, R.id.idtvCityUsers).equals("1 people in your city"));
		ViewPager place = v.findViewById(R.id.idvpPlaceUsers);
		assertEquals(1, place.getAdapter().getCount());
		GridView grid = page(place, 0);
		assertEquals(List.of("Nina", "Fred"), names(grid.getAdapter()));
		// The first cell is Nina: 0.02 degrees times 111 km gives 2.22.
		assertEquals("2.22", text(grid.getChildAt(0), R.id.id_nearby_tv_distance));
		assertEquals(List.of("Carl"), names(page(v.findViewById(R.id.idvpCityUsers), 0).getAdapter()));

		// a friend opens the full profile, anyone else the stranger's one
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ProfileFragment profile = top(home, ProfileFragment.class);
		assertEquals(fred, profile.getArguments().getString("friend_username"));
		waitFor(() -> text(profile.getView(), R.id.tv_name).equals("Fred"));
		grid = page(place, 0); // the place list may have been fetched again meanwhile
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		NearbyProfileFragment stranger = top(home, NearbyProfileFragment.class);
		assertEquals(nina, stranger.getArguments().getString("friend_username"));
		waitFor(() -> text(stranger.getView(), R.id.tv_name).startsWith("Nina,"));
		assertEquals("2.22 km away", text(stranger.getView(), R.id.tv_distance));
	}

	@Test
	public void cityPagesLoadAtTheLastPageAndAReloadedPartPageIsNotDoubled() throws Exception {
		mary();
		int next = 0;
		// Twelve people at 0.25 to 0.36 degrees, about 28 to 40 km, all fall in the city pager, at
		// 8 per page.
		for (; next < 12; next++)
			person("C" + next, 0.25 + next * 0.01, 0);
		View v = openNearby();
		ViewPager city = v.findViewById(R.id.idvpCityUsers);
		// page 0 (8 people) ends the pager, so page 1 (4 more) follows
		waitFor(() -> text(v, R.id.idtvCityUsers).equals("12 people in your city"));
		assertEquals(2, city.getAdapter().getCount());

		// Five more make 17: the part page 1 can fill up to 8, and one person spills onto a third
		// page.
		for (; next < 17; next++)
			person("C" + next, 0.25 + next * 0.01, 0);
		// at the part page 1 it is fetched again, now full: its 4 people are replaced by 8
		city.setCurrentItem(1, false);
		waitFor(() -> text(v, R.id.idtvCityUsers).equals("16 people in your city"));
		// and the pages show them, not the part page as it was
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < city.getChildCount(); i++)
			shown.addAll(names(((GridView) city.getChildAt(i).findViewById(R.id.idgv)).getAdapter()));
		assertEquals(16, shown.size());
		// After leaving page 1 and returning to it, now full, the count reaches 17 and a third
		// page appears.
		city.setCurrentItem(0, false);
		city.setCurrentItem(1, false);
		waitFor(() -> text(v, R.id.idtvCityUsers).equals("17 people in your city"));
		assertEquals(3, city.getAdapter().getCount());

		// The eighteenth person joins the part page 2, which is fetched again once it is shown.
		person("C" + next, 0.25 + next * 0.01, 0);
		city.setCurrentItem(2, false);
		waitFor(() -> text(v, R.id.idtvCityUsers).equals("18 people in your city"));
	}

	GifDecoderView loader() {
		return (GifDecoderView) home.findViewById(R.id.ivABLoader);
	}

	View openFilter() throws Exception {
		NearbyFragment nearby = top(home, NearbyFragment.class);
		// The filter is opened through the options handler with a fake menu item, standing in for
		// a tap on the action bar.
		nearby.onOptionsItemSelected(new RoboMenuItem(R.id.id_menu_show_filter));
		View v = top(home, NearbyFilterFragment.class).getView();
		assertCovers(v);
		// The loader may not exist yet when the fragment appears, so the wait checks it is there
		// before checking that it has stopped.
		waitFor(() -> loader() != null && !loader().isPlaying());
		return v;
	}

	void tap(View v, int id) throws Exception {
		v.findViewById(id).performClick();
		waitFor(() -> !loader().isPlaying());
	}

	@Test
	public void filterByGenderPresenceAndDistance() throws Exception {
		mary();
		person("Nina", 0.02, 1);
		person("Carl", 0.05, 0);
		String olga = person("Olga", 0.15, 1);
		person("Dan", 0.5, 0);
		// Olga's lastSeen of 0 makes her the one the online filter drops.
		server.user(olga).lastSeen = 0;
		openNearby();
		View v = openFilter();
		GridView grid = v.findViewById(R.id.id_nearby_gv_People);
		// The count text ends with a space, which every comparison of it here includes.
		waitFor(() -> text(v, R.id.id_frag_nearby_tv_count).equals("4 "));
		assertEquals(List.of("Nina", "Carl", "Olga", "Dan"), names(grid.getAdapter()));

		tap(v, R.id.idtvFilterMale);
		assertEquals(List.of("Carl", "Dan"), names(grid.getAdapter()));
		tap(v, R.id.idtvFilterFemale);
		assertEquals(List.of("Nina", "Olga"), names(grid.getAdapter()));
		tap(v, R.id.idtvFilterAll);
		assertEquals(List.of("Nina", "Carl", "Olga", "Dan"), names(grid.getAdapter()));
		// Unlike the gender taps, this one is asserted straight away, and only the count is waited
		// for afterwards.
		v.findViewById(R.id.idtvFilterOnline).performClick();
		assertEquals(List.of("Nina", "Carl", "Dan"), names(grid.getAdapter()));
		waitFor(() -> text(v, R.id.id_frag_nearby_tv_count).equals("3 "));

		// the far thumb dragged to 10 km
		RangeSeekBar<?> range = v.findViewById(R.id.idrsbFilterRange);
		float density = context.getResources().getDisplayMetrics().density;
		// The touch coordinates take the track as running from 12 dp inside each padding, so a
		// release a tenth of the way along it selects 10.
		float left = range.getPaddingLeft() + 12 * density;
		float right = range.getWidth() - range.getPaddingRight() - 12 * density;
		float y = range.getHeight() / 2f;
		range.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, y, 0));
		range.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, left + (right - left) * 0.1f, y, 0));
		assertEquals(10, range.getSelectedMaxValue());
		waitFor(() -> !loader().isPlaying());
		// Within 10 km stay Nina at 2.22 km and Carl at 5.55 km; Dan at 55.5 km drops out, and
		// Olga is still excluded as offline.
		assertEquals(List.of("Nina", "Carl"), names(grid.getAdapter()));
	}

	@Test
	public void theGridLoadsTwentyAtATimeAndKeepsThemWhenAShortPageFollows() throws Exception {
		mary();
		// 25 people in steps of 1.11 km make one full page of 20 and a short page of 5.
		for (int i = 1; i <= 25; i++)
			person("P" + i, i * 0.01, 0);
		openNearby();
		View v = openFilter();
		GridView grid = v.findViewById(R.id.id_nearby_gv_People);
		// Selecting the 20th cell, the end of the first page, makes the grid fetch the next page.
		grid.setSelection(19);
		waitFor(() -> text(v, R.id.id_frag_nearby_tv_count).equals("25 "));
		assertEquals("P1", names(grid.getAdapter()).get(0));
		assertEquals("P25", names(grid.getAdapter()).get(24));

		// the short page fills up: fetched again, its 5 people give way to its 20
		for (int i = 26; i <= 40; i++)
			person("P" + i, i * 0.01, 0);
		// Selecting the 25th cell reaches the end of the short page, which is fetched again with
		// 20 people; a set of 40 distinct names shows its first 5 were replaced and not doubled.
		grid.setSelection(24);
		waitFor(() -> text(v, R.id.id_frag_nearby_tv_count).equals("40 "));
		assertEquals(40, new HashSet<>(names(grid.getAdapter())).size());
	}

	@Test
	public void allAfterAGenderWithNobodyShowsEveryoneAgain() throws Exception {
		mary();
		person("Nina", 0.02, 1);
		openNearby();
		View v = openFilter();
		GridView grid = v.findViewById(R.id.id_nearby_gv_People);
		waitFor(() -> text(v, R.id.id_frag_nearby_tv_count).equals("1 "));
		tap(v, R.id.idtvFilterMale);
		// With Nina the only person, the male filter leaves an empty grid, from which All must
		// load her again.
		assertEquals(List.of(), names(grid.getAdapter()));
		tap(v, R.id.idtvFilterAll);
		assertEquals(List.of("Nina"), names(grid.getAdapter()));
	}

	@Test
	public void filtersWithNobodyNearbySaySo() throws Exception {
		mary();
		openNearby();
		View v = openFilter();
		assertEquals("0 ", text(v, R.id.id_frag_nearby_tv_count));
		v.findViewById(R.id.idtvFilterMale).performClick();
		// With nobody nearby, a filter tap answers with a toast instead of an empty reload.
		assertEquals("No users found", ShadowToast.getTextOfLatestToast());
	}
}
