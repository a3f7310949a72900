/*
 * Shows a feed of posts from the local tb_app_posts table and fetches pages from the server. The
 * "which" argument picks the private feed (1) or the public one (any other value). bindViews
 * chooses the API name and feed type and builds the PostAdapter over a cursor of that type.
 * onCreateView requests page 0 only when no local posts of that type exist; for the public feed
 * this also needs location to be enabled. loadPage sets the loading flag that drives the
 * action-bar loader animation and sends a request handled by PostsPageHandler. handleBundle and
 * onPageUpdated refresh the cursor after syncs and page updates.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.adapter.PostAdapter;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.BundleCallback;
import com.selmetia.listners.ExecuteListener;
import com.selmetia.listners.LifecycleListener;
import com.selmetia.location.LocationTracker;
import com.selmetia.network.ApiRequests;
import com.selmetia.ui.GifDecoderView;
import com.selmetia.ui.HomeScreen;
import com.selmetia.ui.ItemActionHandler;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;

public class FeedFragment extends Fragment implements ExecuteListener, BundleCallback {

	// ///////////////////////// VARIABLES //////////////////////////

	LifecycleListener listener;
	/**
	 * Set in onCreateView before bindViews, which needs it for the database and the adapter.
	 */
	FragmentActivity activity;

	Cursor cursor;

	GifDecoderView loaderView = null;
	PostAdapter adapter;

	/**
	 * Starts true so a menu built before the first load finishes shows the animation.
	 */
	boolean loading = true;

	ListView listView = null;
	TextView emptyView = null;
	boolean hasMorePosts = true;

	/**
	 * Both stay empty until bindViews runs, and every query and request depends on them.
	 */
	String apiName = "";
	String feedType = "";

	private ItemActionHandler host;

	// ///////////////////////// METHODS ////////////////////////////

	public static FeedFragment newInstance(int which) {
		// The "which" value decides both feed and title. For example, 1 gives getfeed/private
		// titled "Activities", 2 gives getpublicfeeds/public titled "Broadcasts", and 0 gives the
		// public feed titled "Activities".
		FeedFragment fragment = new FeedFragment();
		Bundle b = new Bundle();
		b.putInt("which", which);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.frag_activities, null);

		activity = getActivity();

		bindViews(rootView);

		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance(activity);
		// Zero or fewer stored posts of this type triggers a fresh load; otherwise cached rows are
		// shown and loading is cleared.
		int count = db.countPostsByType(feedType);

		if (count <= 0) {
			// load all
			emptyView.setVisibility(View.VISIBLE);

			// first check if device location is enabled
			// if yes, load the activities
			boolean locationEnabled = true;

			if (feedType.equalsIgnoreCase("public")){
				// For the public feed the first page waits on Helpers.checkLocationEnabled. If
				// that returns false, loading is cleared so the loader stops, and onActivityResult
				// later retries.
				locationEnabled = Helpers.checkLocationEnabled(this, true);
			}
			if (locationEnabled) {
				loadPage(0);
			} else {
				loading = false;
			}
		} else {
			// show page 0
			loading = false;
			emptyView.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Nothing happens when hidden. Only becoming visible again resets the title.
		if (hidden) {
		} else {
			updateTitle();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so items left by the host or other fragments do not pile up.
		menu.clear();
		inflater.inflate(R.menu.menu_posts, menu);
		setupLoader(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void setupLoader(Menu menu) {

		MenuItem loader = menu.findItem(R.id.id_menu_loader);
		View actionLayout = MenuItemCompat.getActionView(loader);
		if (actionLayout != null) {
			loaderView = (GifDecoderView) actionLayout
					.findViewById(R.id.ivABLoader);
			// The retry listener is attached whenever an action view exists.
			setLoaderClickListener();
			loaderView.setReplaceWithRefresh(true);
			// Plays the animation while a load is pending and stops it otherwise, matching
			// updateLoader.
			if (loaderView != null && loading) {
				loaderView.play("preloader.gif");
			} else if (loaderView != null && !loading) {
				loaderView.stop();
			}
		}
	}

	final void updateLoader() {
		// Does nothing until the options menu has created loaderView.
		if (loaderView != null && loading) {
			loaderView.play("preloader.gif");
		} else if (loaderView != null && !loading) {
			loaderView.stop();
		}
	}

	private void setLoaderClickListener() {
		// Tapping the loader runs a retry through RetryClickListener with this fragment.
		loaderView.setOnClickListener(new RetryClickListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.id_ab_add:
			onAddClicked();

			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onAddClicked() {

		ActionBarActivity ahost = (ActionBarActivity) getActivity();
		ActionBar abar = ahost.getSupportActionBar();
		if (abar != null) {
			// The current title is pushed to HomeScreen before the share screen opens.
			HomeScreen.addTitle(abar.getTitle().toString());
		}

		// The private feed opens a private share post, and any other feed opens a public one.
		if (apiName.equalsIgnoreCase("getfeed")) {
			showFragment(SharePostFragment.newInstance("private",null));
		} else {
			showFragment(SharePostFragment.newInstance("public",null));
		}
	}

	public void showFragment(Fragment fragment) {
		// The fragment is added on top and put on the back stack, so back returns to this feed.
		getActivity().getSupportFragmentManager().beginTransaction()
				.add(R.id.frame_container, fragment).addToBackStack(null)
				.commit();
	}

	final void loadPage(int page) {
		Logger.logInfo("getting activities for page:" + page);
		Bundle b = new Bundle();
		b.putString("api", apiName);
		// The page is sent as a string, and latitude and longitude default to empty strings when
		// not stored.
		b.putString("page_number", page + "");
		b.putString("lat", Prefs
				.getString(activity, "latitude", ""));
		b.putString("long", Prefs
				.getString(activity, "longitude", ""));
		loading = true;
		updateLoader();
		// PostsPageHandler is given the page number so its result can be tied back to that page.
		ApiRequests.sendSessionRequest(activity, b, new PostsPageHandler(this,
				page), false);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logInfo("ActivitiesFragment::onAttach");
		// The host must implement both LifecycleListener and ItemActionHandler, or these casts
		// throw.
		this.listener = (LifecycleListener) activity;
		this.host = (ItemActionHandler) activity;
		// Needs arguments set, as newInstance does; without them getArguments is null in
		// updateTitle.
		updateTitle();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.logInfo("ActivitiesFragment::onDetach");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.logInfo("ActivitiesFragment::onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logInfo("ActivitiesFragment::onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logInfo("ActivitiesFragment::onPause");

	}

	public void updateTitle() {
		ActionBarActivity ahost = (ActionBarActivity) getActivity();
		ActionBar abar = ahost.getSupportActionBar();
		if (abar != null) {
			if (getArguments().getInt("which") == 2) {
				abar.setTitle("Broadcasts");
				Logger.logInfo("ActivitiesFragment::setActionbarTitle->Broadcasts");
			} else {
				abar.setTitle("Activities");
				Logger.logInfo("ActivitiesFragment::setActionbarTitle->Activities");

			}
		}
	}

	private void bindViews(View rootView) {
		// The default is overwritten by both branches below.
		feedType = "private";
		if (getArguments().getInt("which") == 1) {
			apiName = "getfeed";
			feedType = "private";
		} else {
			apiName = "getpublicfeeds";
			feedType = "public";
		}
		emptyView = (TextView) rootView.findViewById(R.id.idtvNoPostFound);
		listView = (ListView) rootView.findViewById(R.id.list_activities);
		// host is already set from onAttach, which runs before onCreateView.
		cursor = HowfarDatabaseHelper.getInstance(activity).queryPostsByType(
				feedType);
		adapter = new PostAdapter(activity, cursor, this, host, this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new PostsScrollListener(this));
	}

	@Override
	public void execute() {
		// Reloads from the first page.
		loadPage(0);
	}

	@Override
	public void handleBundle(Bundle b) {
		if (b != null && b.containsKey("operation")) {
			if ("sync_posts"
					.equalsIgnoreCase(b
							.getString("operation"))) {
				// A missing page_to_sync reads as 0. For example, page 3 of the public feed stamps
				// the current time on rows where post_page_number is "3" and post_type is
				// "public".
				int page = b.getInt("page_to_sync");
				long syncTime = System.currentTimeMillis();
				HowfarDatabaseHelper db = HowfarDatabaseHelper
						.getInstance(activity);
				ContentValues cv = new ContentValues();
				cv.put("post_sync_time", syncTime);
				// Rows are matched on page number and feed type.
				int count = (int) db.updateWhere("tb_app_posts",
						cv, "post_page_number=? AND post_type=?", new String[] { page + "", feedType });
				Logger.logInfo("sync time of " + count
						+ " rows updated for page: " + page);

				// refresh the posts view.
				adapter.changeCursor(db.queryPostsByType(feedType));

				// Once the sync time is stamped and the view refreshed, the same page is fetched
				// again from the server.
				loadPage(page);

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo("ActivitiesFragment::onActivityResult:" + requestCode
				+ "," + resultCode);
		// Only the GPS-settings request code is handled. If location is now on, updates start and
		// page 0 is requested.
		if (requestCode == 35012) {
			// gps settings requested
			// check if location is enabled.
			boolean locationEnabled = Helpers.checkLocationEnabled(this, false);
			if (locationEnabled) {
				LocationTracker.getInstance().startUpdates(3482);
				loadPage(0);
			}
		}
	}

	public void onPageUpdated(int page) {
		// Only page 0 triggers a requery. Other pages leave the adapter's cursor unchanged here.
		if (page == 0) {
			// refresh the view
			cursor = HowfarDatabaseHelper.getInstance(activity)
					.queryPostsByType(feedType);
			refreshAdapter();
		}
	}

	private void refreshAdapter() {
		// onPageUpdated can run before bindViews creates the adapter, hence the null check.
		if (adapter != null) {
			adapter.changeCursor(cursor);
		}
	}

}
