/*
 * Shows a grid of nearby users passed in through the fragment arguments and, on a tap, opens that
 * user's profile on top of the current screen. newInstance packs the list and two style ints into
 * a Bundle, and onCreateView reads them back and hands them to the grid adapter. A click looks up
 * the tapped user by position in the same list and passes the current action-bar title to
 * HomeScreen.addTitle. It then adds a full profile for friends and the logged-in user, or a nearby
 * profile for anyone else, to frame_container on the back stack.
 */
package com.selmetia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.selmetia.R;
import com.selmetia.adapter.NearbyFriendAdapter;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.structUser;
import com.selmetia.ui.HomeScreen;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;

import java.util.ArrayList;

public class NearbyFriendsFragment extends Fragment implements OnItemClickListener {

	private static String KEY_LIST = "key-list";
	private static String KEY_FROM = "key-from";
	private static String KEY_FRAME = "key-frame";
	/**
	 * Replaced in onCreateView by the list from the arguments; onItemClick indexes it by grid
	 * position, so it must stay the list the adapter was built on.
	 */
	ArrayList<structUser> nearbyUsers = new ArrayList<structUser>();	
	NearbyFriendAdapter adapter = null;
	
	/**
	 * Arguments survive fragment recreation, which is why the list and styles are read back from
	 * the Bundle rather than kept only in fields.
	 */
	public static NearbyFriendsFragment newInstance(ArrayList<structUser> list, int layoutStyle, int frameStyle){
		
		Bundle args = new Bundle();
		args.putParcelableArrayList(KEY_LIST, list);
		args.putInt(KEY_FROM, layoutStyle);
		args.putInt(KEY_FRAME, frameStyle);
		
		NearbyFriendsFragment created = new NearbyFriendsFragment();
		created.setArguments(args);
		
		return created;
	}
	
	public NearbyFriendsFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle args = getArguments();
		// getArguments must be non-null here, so the fragment has to be created through
		// newInstance.
		nearbyUsers = args.getParcelableArrayList(KEY_LIST);
		int layoutStyle = args.getInt(KEY_FROM);
		int frameStyle = args.getInt(KEY_FRAME);
		
		View v = inflater.inflate(R.layout.frag_user_grid, null);
		GridView gridView = (GridView) v.findViewById(R.id.idgv);
		adapter = new NearbyFriendAdapter(getActivity(), R.layout.view_nearby_friend_item, R.id.id_nearby_tv_distance,
				nearbyUsers, layoutStyle, frameStyle);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View child, int index, long id) {
		
		// The grid position equals the list index because the adapter was given this same list.
		String userId = nearbyUsers.get(index).number;
		String distance = nearbyUsers.get(index).distance;
		Logger.logInfo("Nearby friend clicked: "+ userId);
		openUserProfile(userId, distance);
	}

		
	private void openUserProfile(String userId, String distance){
		
		// The title is handed over before the profile is added, while the action bar still shows
		// this screen's title.
		showTitleInHome();
		
		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
		boolean isFriend = db.isFriend(userId);
		String loginUserId = Prefs
				.getString("user-name", "");
		
		
		// Friends and the logged-in user, whose id comes from the "user-name" preference, get
		// ProfileFragment tagged "nearby"; anyone else gets NearbyProfileFragment with the
		// distance from the grid.
		if(isFriend || userId.equals(loginUserId)){
			
			addFragment(ProfileFragment.newInstance(userId, "nearby"));
		}else{
			
			addFragment(NearbyProfileFragment.newInstance(userId, distance));
		}		
	}
	
	private void showTitleInHome(){
		
		// The cast requires the host activity to be an ActionBarActivity.
		ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
		ActionBar actionBar = actionBarActivity.getSupportActionBar();
		
		if(actionBar != null){
			HomeScreen.addTitle(actionBar.getTitle().toString());
		}
	}

	public void addFragment(Fragment f) {

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// add rather than replace keeps this grid underneath, and addToBackStack lets Back remove
		// the profile and show the grid again.
		ft.add(R.id.frame_container, f);
		ft.addToBackStack(null);
		ft.commit();
	}
}
