/*
 * Shows users near the device in a grid, fetched in pages of 20 from the getnearby API and
 * narrowed locally by gender or presence. loadNearby builds each request from the range bar, page,
 * genderFilter and stored coordinates. onResponse parses the reply, moves page on after a full
 * page and hands the users to addUsers, which merges them into users and copies them into
 * visibleUsers, the list the grid adapter reads. The listener classes in this package read and
 * change the package-private fields page, loading, hasMore, loader and visibleUsers, and call
 * loadNearby. loadNearby needs onCreateView to have run first, since it reads the range bar from
 * rootView and sends through activity.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.adapter.NearbyFriendAdapter;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.location.LocationTracker;
import com.selmetia.model.structUser;
import com.selmetia.network.ApiRequests;
import com.selmetia.ui.GifDecoderView;
import com.selmetia.ui.HomeScreen;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;
import com.selmetia.util.ToastUtil;
import com.selmetia.widgets.RangeSeekBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFilterFragment extends Fragment implements OnClickListener, ApiResponseListener {
	private FragmentActivity activity;
	private GridView gridView;
	/**
	 * Every user fetched so far across pages, in server order; only addUsers changes it, and the
	 * filters only read it.
	 */
	ArrayList<structUser> users = new ArrayList<>();
	/**
	 * The list the adapter was built with; the filters and addUsers clear and refill this same
	 * instance, then call notifyDataSetChanged so the grid shows the change.
	 */
	ArrayList<structUser> visibleUsers = new ArrayList<>();
	NearbyFriendAdapter adapter = null;
	private View rootView = null;
	/**
	 * True when the last reply held at least 20 users; then a scroll to the end loads at once,
	 * otherwise scroll loads are limited to one per 30 seconds.
	 */
	boolean hasMore = true;
	/**
	 * Page number the next request sends; onResponse advances it only after a full page, and each
	 * new query resets it to 0.
	 */
	int page = 0;
	/**
	 * 0 sends no gender parameter, 1 (male) sends gender "0" and 2 (female) sends gender "1".
	 */
	int genderFilter = 0;
	GifDecoderView loader = null;
	/**
	 * Starts true so a menu built before the first reply shows the animation; loadNearby sets it,
	 * onResponse and onComplete clear it, and scroll loads wait while it is set.
	 */
	boolean loading = true;
	/**
	 * Time in milliseconds of the last throttled scroll load; the starting 0 lets the first one
	 * through.
	 */
	long lastLoadTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		if (context != null) {
			if (context instanceof ActionBarActivity) {
				ActionBar actionBar = ((ActionBarActivity) context).getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(getString(R.string.ttl_nearby));
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);
		Logger.logInfo("onCreateView");

		rootView = inflater.inflate(R.layout.frag_filter_nearby, null);
		gridView = (GridView) rootView.findViewById(R.id.id_nearby_gv_People);

		setupScrollListener();

		// The adapter is handed visibleUsers, the list that later code clears and refills in place
		// before notifying the adapter.
		adapter = new NearbyFriendAdapter(getActivity(), R.layout.view_nearby_friend_item, R.id.id_nearby_tv_distance, visibleUsers, 1724, 25481);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new NearbyItemClickListener(this));

		updateCountText();
		// activity must be set before the loadNearby call below, which sends the request with it.
		activity = getActivity();

		// A recreated view starts over at the first page with no gender filter; if the location
		// check fails nothing is requested and loading is cleared, so the loader shows stopped and
		// scroll loads are not held back.
		page = 0;
		genderFilter = 0;
		if (Helpers.checkLocationEnabled(this, true)) {
			loadNearby();
		} else {
			loading = false;
		}

		((TextView) rootView.findViewById(R.id.idtvFilterAll)).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.idtvFilterFemale)).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.idtvFilterMale)).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.idtvFilterOnline)).setOnClickListener(this);
		setupRangeListener();
		return rootView;
	}

	private void setupRangeListener() {
		((RangeSeekBar) rootView.findViewById(R.id.idrsbFilterRange)).setOnRangeSeekBarChangeListener(new RangeChangeListener(this));
	}

	/**
	 * Reads the size now and posts the label update to the count view, so the text shown is the
	 * size at call time followed by a space.
	 */
	private void updateCountText() {
		final TextView countView = (TextView) rootView.findViewById(R.id.id_frag_nearby_tv_count);
		final String countText = visibleUsers.size() + " ";
		countView.post(new CountTextUpdater(this, countView, countText));
	}

	private void setupScrollListener() {
		gridView.setOnScrollListener(new NearbyScrollListener(this));
	}

	/**
	 * Records the current title with HomeScreen.addTitle, then opens ProfileFragment tagged
	 * "nearby" for a friend in the local database or for the name stored under user-name, and
	 * NearbyProfileFragment with the distance for anyone else.
	 */
	final void openUser(String fullUsername, String distance) {
		updateTitle();

		boolean isFriend = HowfarDatabaseHelper.getInstance(activity).isFriend(fullUsername);
		String thisUsername = Prefs.getString(activity, "user-name", "");

		if (isFriend || fullUsername.equals(thisUsername)) {
			Fragment fragmentProfile = ProfileFragment.newInstance(fullUsername, "nearby");
			showFragment(fragmentProfile);
		} else {
			Fragment fragmentProfile = NearbyProfileFragment.newInstance(fullUsername, distance);
			showFragment(fragmentProfile);
		}
	}

	private void updateTitle() {
		// The host must be an ActionBarActivity here, since this cast is unchecked, unlike the
		// instanceof test in onAttach.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			HomeScreen.addTitle(actionBar.getTitle().toString());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.logInfo("onCreateOptionsMenu");
		// Clearing first means only the items of menu_nearby remain, whatever the menu held
		// before.
		menu.clear();
		inflater.inflate(R.menu.menu_nearby, menu);
		setupLoaderItem(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The loader view is looked up again each time the menu is built, and its state is matched to
	 * loading because a request may already be running when the menu appears.
	 */
	private void setupLoaderItem(final Menu menu) {
		MenuItem loaderItem = menu.findItem(R.id.id_menu_loader);
		if (loaderItem != null) {
			View actionView = MenuItemCompat.getActionView(loaderItem);
			if (actionView != null) {
				loader = (GifDecoderView) actionView.findViewById(R.id.ivABLoader);
				setupLoaderClick();

				loader.setReplaceWithRefresh(true);
				if (loader != null && loading) {
					loader.play("preloader.gif");
				} else if (loader != null && !loading) {
					loader.stop();
				}
			}
		}
	}

	/**
	 * Does nothing until the menu has supplied the loader; setupLoaderItem applies the current
	 * state once it exists.
	 */
	final void refreshLoader() {
		if (loader != null && loading) {
			loader.play("preloader.gif");
		} else if (loader != null && !loading) {
			loader.stop();
		}
	}

	private void setupLoaderClick() {
		loader.setOnClickListener(new NearbyFilterLoaderClickListener(this));
	}

	/**
	 * Adds the fragment over this one without removing it and records the step on the back stack,
	 * so back returns here; commitAllowingStateLoss avoids the exception a plain commit throws
	 * after the host has saved its state.
	 */
	public void showFragment(Fragment friendsFragment) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.frame_container, friendsFragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Marks a load as running and starts the animation before sending; the reply comes back
	 * through onResponse or onComplete on this fragment. Coordinates missing from Prefs are sent
	 * as empty strings.
	 */
	final void loadNearby() {
		loading = true;
		refreshLoader();

		RangeSeekBar<Integer> rangeBar = (RangeSeekBar<Integer>) rootView.findViewById(R.id.idrsbFilterRange);
		// The range bar's current selection becomes the min and max radius of the query.
		int	minRange = rangeBar.getSelectedMinValue(); 
		int maxRange = rangeBar.getSelectedMaxValue();

		Bundle parameters = new Bundle();
		parameters.putString("api", "getnearby");
		parameters.putString("page_number", page + "");
		parameters.putString("max_radius", maxRange + "");
		parameters.putString("min_radius", minRange + "");
		parameters.putString("needlocation", "0");

		if (genderFilter == 1) {
			parameters.putString("gender", "0");
		} else if (genderFilter == 2) {
			parameters.putString("gender", "1");
		}

		parameters.putString("lat", Prefs.getString("latitude", ""));
		parameters.putString("long", Prefs.getString("longitude", ""));
		ApiRequests.sendNotificationRequest(activity, parameters, this, false);
	}

	/**
	 * Narrows the shown users at once from the cached list, then refetches page 0 with the male
	 * gender parameter; when that reply arrives, addUsers replaces the shown list with the
	 * server's filtered result.
	 */
	public void filterMale(View v) {

		// An empty list after a gender refetch still refetches: the other gender may have users.
		if ((users == null || users.size() == 0) && genderFilter == 0) {
			String message = getString(R.string.toast_no_users_found);
			ToastUtil.showToast(getActivity(), message);

		} else {
			visibleUsers.clear();
			for (int i = 0; i < users.size(); i++) {
				if (users.get(i).isMale) {
					visibleUsers.add(users.get(i));
				}
			}
			adapter.notifyDataSetChanged();

			updateCountText();

			page = 0;
			genderFilter = 1;
			loadNearby();
		}

	}

	/**
	 * Same flow as filterMale for users whose isMale is false, which parseUsers sets for any
	 * gender value other than "0".
	 */
	public void filterFemale(View v) {

		if ((users == null || users.size() == 0) && genderFilter == 0) {
			String message = getString(R.string.toast_no_users_found);
			ToastUtil.showToast(getActivity(), message);
		} else {
			visibleUsers.clear();
			for (int i = 0; i < users.size(); i++) {
				if (!users.get(i).isMale) {
					visibleUsers.add(users.get(i));
				}
			}
			adapter.notifyDataSetChanged();
			updateCountText();

			page = 0;
			genderFilter = 2;
			loadNearby();
		}

	}

	/**
	 * Filters the cached users to presence 1 without a new request and without changing
	 * genderFilter; the next reply from any load resets visibleUsers to all users, undoing this
	 * filter. Unlike the other handlers, an empty cache shows the toast whatever genderFilter is.
	 */
	public void filterOnline(View v) {

		if (users == null || users.size() == 0) {
			String message = getString(R.string.toast_no_users_found);
			ToastUtil.showToast(getActivity(), message);
		} else {
			visibleUsers.clear();
			for (int i = 0; i < users.size(); i++) {
				if (users.get(i).presence == 1) {
					visibleUsers.add(users.get(i));
				}
			}
			adapter.notifyDataSetChanged();
			updateCountText();
		}
	}

	/**
	 * Shows every cached user at once, then refetches page 0 with no gender parameter.
	 */
	public void showAll(View v) {

		if ((users == null || users.size() == 0) && genderFilter == 0) {
			String message = getString(R.string.toast_no_users_found);
			ToastUtil.showToast(getActivity(), message);
		} else {
			visibleUsers.clear();
			visibleUsers.addAll(users);
			adapter.notifyDataSetChanged();
			updateCountText();

			genderFilter = 0;
			page = 0;
			loadNearby();
		}
	}

	/**
	 * loading is cleared before parsing so the animation stops even when the reply is an error or
	 * malformed. A reply of 20 or more users moves page on and sets hasMore; fewer leave page
	 * where it was, so the next load asks for the same page again. Example: page 0 with 7 users
	 * keeps page 0 and sets hasMore false.
	 */
	@Override
	public void onResponse(String response) {
		Logger.logInfo("onApiResult");
		loading = false;
		refreshLoader();
		try {
			JSONObject json = new JSONObject(response);
			int success = json.getInt("success");
			if (success == 1) {

				ArrayList<structUser> alNewUsers = parseUsers(json.optJSONArray("nearby"));

				if (alNewUsers.size() >= 20) {
					page++;
					hasMore = true;
				} else {
					hasMore = false;
				}

				addUsers(alNewUsers);
			} else {
				// A failure reply without errorDescription throws here and ends in the catch
				// below, so no toast is shown.
				String errorDescription = json.getString("errorDescription");
				ToastUtil.showToast(getActivity(), errorDescription);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addUsers(ArrayList<structUser> alNewUsers) {

		// Page 0 was fetched when a full page has just moved page from 0 to 1, or a short one left
		// it at 0: earlier results are dropped instead of appended to.
		if (page == (hasMore ? 1 : 0)) {
			users.clear();
		}

		// A trailing partial page is removed before appending, so refetching it does not duplicate
		// users. The fetched page is one below page when a full page has just moved it on. Example:
		// 45 users with page 2 fetched gives count 5 and min 40, removing indices 44 down to 40.
		if (users.size() % 20 != 0) {
			int size = users.size();
			int count = size - (hasMore ? page - 1 : page) * 20;
			int min = size - count;
			for (int i = size - 1; i >= min; i--)
				users.remove(i);
		}
		users.addAll(alNewUsers);

		// Shown users are reset to the full list, so a presence filter applied locally is dropped
		// until it is chosen again.
		visibleUsers.clear();
		visibleUsers.addAll(users);

		adapter.notifyDataSetChanged();
		updateCountText();
	}

	/**
	 * Builds users from the nearby array; a null array gives an empty list, which onResponse
	 * treats as a short page. Missing strings read as empty and a missing presence as 0.
	 */
	private ArrayList<structUser> parseUsers(JSONArray nearbies) throws JSONException {
		Logger.logInfo("parseNearbyPeopleResponse");
		ArrayList<structUser> alUsers = new ArrayList<structUser>();
		if (nearbies != null) {
			for (int i = 0; i < nearbies.length(); i++) {
				JSONObject joUser = nearbies.getJSONObject(i);
				structUser user = new structUser();

				user.number = joUser.optString("username");
				user.name = joUser.optString("name");
				// A blank name, or the literal text null, falls back to the username.
				if (user.name.length() == 0 || user.name.equalsIgnoreCase("null")) {
					user.name = user.number;
				}
				user.presence = joUser.optInt("presence", 0);
				user.image = joUser.optString("img");
				user.distance = joUser.optString("distance");
				String gender = joUser.optString("gender");
				// Only the exact string "0" counts as male, so a missing or other gender value is
				// treated as female.
				user.isMale = gender.equals("0");

				alUsers.add(user);
			}
		}
		return alUsers;
	}

	/**
	 * Clears loading and updates the loader; it parses nothing, so the list stays as it is.
	 */
	@Override
	public void onComplete() {
		loading = false;
		refreshLoader();
	}

	/**
	 * Whatever the request and result codes, a successful location recheck starts location updates
	 * and reloads with the current page and gender filter.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo("onActivityResult");
		if (Helpers.checkLocationEnabled(this, false)) {
			LocationTracker.getInstance().startUpdates(3482);
			loadNearby();
		}
	}

	/**
	 * Routes taps from the four filter labels to their handlers; taps on views with other ids are
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.idtvFilterAll) {
			showAll(v);
		} else 
		if (id == R.id.idtvFilterFemale) {
			filterFemale(v);
		} else if (id == R.id.idtvFilterMale) {
			filterMale(v);
		} else if (id == R.id.idtvFilterOnline) {
			filterOnline(v);
		}
		
	}
}
