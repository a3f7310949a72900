/*
 * Shows the user's friends from queryContactsWithProfiles with a count line, and acts on them
 * through FriendListener callbacks from the row adapter. Every resume reloads the list. When
 * getNonSyncedNumbers returns more than two characters, it also requests those users' info, and
 * onResponse stores the profiles and swaps in a fresh cursor. Delete and block go through a
 * confirm dialog whose ConfirmActionListener does the work; report opens a flag dialog handled by
 * FlagReasonClickListener; unblock acts at once. selectedPhone carries the chosen number from each
 * callback to those listeners, and the sync menu item runs FriendSyncThread.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.selmetia.R;
import com.selmetia.adapter.FriendAdapter;
import com.selmetia.adapter.FriendListener;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.UserInfo;
import com.selmetia.network.ApiRequests;
import com.selmetia.util.Logger;
import com.selmetia.util.ProfileParser;
import com.selmetia.xmpp.CacheManager;

import org.json.JSONObject;

public class FavouritesFragment extends Fragment implements FriendListener, ApiResponseListener {

	private ListView listView;
	private TextView countView = null;
	boolean pending = false;
	FriendAdapter adapter = null;
	Cursor cursor = null;
	/**
	 * The number chosen by the latest row action. The dialog listeners read it, and
	 * FlagReasonClickListener may add a plus to it.
	 */
	String selectedPhone = "";
	/**
	 * Only the flag dialog is kept here, so FlagReasonClickListener can dismiss it;
	 * showConfirmDialog's dialog stays local.
	 */
	AlertDialog dialog;
	private View.OnClickListener flagClickListener = new FlagReasonClickListener(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_favourite, null);
		countView = (TextView)view.findViewById(R.id.tv_fav_friends_count);
		listView = (ListView) view.findViewById(R.id.list_favourite);
		bindItemClick();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateView, so listView and countView are set when loadFriends
		// uses them.
		loadFriends();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			// The cast requires the host to be an ActionBarActivity.
			ActionBar actionBar = ((ActionBarActivity) activity)
					.getSupportActionBar();
			if (actionBar != null)
				actionBar.setTitle("Friends");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_favourite, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.id_ab_sync:
			syncContacts();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void bindItemClick() {
		listView.setOnItemClickListener(new FavouriteItemClickListener(this));
	}

	private void loadFriends() {
		HowfarDatabaseHelper db = HowfarDatabaseHelper
				.getInstance(getActivity());
		// The old cursor is closed before it is replaced, because a new adapter is built on each
		// load instead of the cursor being swapped.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		cursor = db.queryContactsWithProfiles();

		adapter = new FriendAdapter(getActivity(), R.layout.row_friend, cursor,
				this);
		listView.setAdapter(adapter);
		// With 3 rows the count line gets "3"; here the count is passed as a string, while
		// refreshFriendCount passes an int.
		String counter = cursor.getCount() + "";
		Logger.logInfo("Fav friends count: " + counter);
		countView.setText(getString(R.string.hf_x_friends_on_howfar, counter));
		
		// fetch the friends...
		String formattedString = db.getNonSyncedNumbers();
		// Only strings longer than two characters trigger a request; shorter ones, including
		// empty, skip the network call.
		if (formattedString.length() > 2) {
			fetchUserInfo(formattedString);
			}
	}

	private void fetchUserInfo(String phids) {
		Bundle bundle = new Bundle();
		bundle.putString("api", "userinfo");
		bundle.putString("phonenumbers", phids);
		// The reply is delivered to onResponse on this fragment.
		ApiRequests.sendContactsRequest(getActivity(), bundle, this, true);

	}

	@Override
	public void onResponse(String responseBody) {
		try {
			JSONObject resp = new JSONObject(responseBody);
			// A missing errorCode reads as 0 and counts as success.
			int errorCode = resp.optInt("errorCode");
			if (errorCode == 0) {
				// Profiles are saved before the lifecycle check, so a reply that arrives after the
				// user leaves is still stored; only the view update is skipped.
				ProfileParser.syncProfiles(responseBody);
				if(!isAdded() || isRemoving() || isHidden())
					return;
				if(adapter != null){
					cursor = HowfarDatabaseHelper.getInstance().queryContactsWithProfiles();	
					adapter.changeCursor(cursor);
				}
				
				
			} else {
				if(!isAdded() || isRemoving() || isHidden())
					return;
				String desc = resp.optString("errorDescription");
				Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete() {
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The list's cursor lives only as long as the view.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	public void syncContacts() {
		// Show a progress dialog
		ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
				"", "please wait...");
		// The progress dialog is created on the UI thread and handed to the thread, which
		// dismisses it after the sync and then posts SyncResultRunnable to reload the list.
		FriendSyncThread fsThread = new FriendSyncThread(this, progressDialog);
		fsThread.start();

	}

	@Override
	public void deleteFriend(String userNumber) {
		// deleteFriend and block only record the number and open the confirm dialog; nothing
		// changes until Yes is tapped.
		selectedPhone = userNumber;
		showConfirmDialog(true); // delete a friend

	}

	@Override
	public void block(String userNumber) {
		selectedPhone = userNumber;
		showConfirmDialog(false);
	}

	@Override
	public void unblock(String userNumber) {
		// Unblock skips the dialog: the cache entry and the profile row are cleared at once, the
		// number is re-added as a friend on the server, and the list reloads. The profile row is
		// matched on selectedPhone without stripping a plus.
		selectedPhone = userNumber;
		CacheManager.getInstance().setBlocked(selectedPhone, false);
		ContentValues cv = new ContentValues();
		cv.put("user_block_status", 0);
		HowfarDatabaseHelper.getInstance().updateByColumn(
				"tb_friend_profiles", cv,
				"user_profile_number", selectedPhone);
		addFriend(selectedPhone);
		refreshFriendCount();
	}
	
	/**
	 * Called by ConfirmActionListener and unblock; it needs onCreateView and a loaded adapter,
	 * since adapter and countView are dereferenced.
	 */
	final void refreshFriendCount(){
		cursor = HowfarDatabaseHelper.getInstance().queryContactsWithProfiles();
		adapter.changeCursor(cursor);
		int count = cursor.getCount();
		countView.setText(getString(R.string.hf_x_friends_on_howfar, count));
	}

	@Override
	public void report(String userNumber) {
		selectedPhone = userNumber;
		showFlagDialog();
	}
	
	

	private void showConfirmDialog(boolean isRemove) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
		// Expects a profile row for selectedPhone, because its name fills the dialog's title and
		// message.
		UserInfo profile = db.getProfile(selectedPhone);
		if (isRemove) {
			builder.setTitle(getString(R.string.hf_ttl_delete_x, profile.getName()));
			builder.setMessage(getString(R.string.hf_msg_delete_x, profile.getName()));
		} else {
			builder.setTitle(getString(R.string.hf_ttl_block_x, profile.getName()));
			builder.setMessage(getString(R.string.hf_msg_block_x, profile.getName()));
		}

		// Yes hands the action to ConfirmActionListener, which reads isRemove to pick delete or
		// block; Cancel only dismisses.
		builder.setPositiveButton(getString(R.string.hf_yes),
				new ConfirmActionListener(this, isRemove));

		builder.setNegativeButton(getString(R.string.hf_cancel),
				new CancelDialogListener(this));
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void addFriend(String eId) {
		String id = eId;
		// Server ids carry a leading plus: "123" becomes "+123", while "+123" stays as it is.
		if (!id.startsWith("+"))
			id = "+" + id;

		Bundle bundle = new Bundle();
		bundle.putString("api", "addfriend");
		bundle.putString("friendid", id);
		// With a null listener, the reply to this request is not handled here.
		ApiRequests.sendAuthRequest(getActivity(), bundle, null, false);
	}



	/**
	 * Uses the same plus-prefix rule as addFriend. ConfirmActionListener calls it after a block.
	 */
	final void blockUser(String eNumber) {
		String id = eNumber;
		if (!id.startsWith("+"))
			id = "+" + id;

		Bundle bundle = new Bundle();
		bundle.putString("api", "blockuser");
		bundle.putString("friendid", id);
		ApiRequests.sendAuthRequest(getActivity(), bundle, null, false);
	}

	/**
	 * The dialog is stored in the dialog field before it is shown, so FlagReasonClickListener can
	 * close it when a reason is tapped. The content line shows selectedPhone as it stands, with or
	 * without a plus.
	 */
	private void showFlagDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_flag_content, null);
		// set customized title
		TextView title = (TextView)view.findViewById(R.id.idtvFlagTitle);
		title.setText(getString(R.string.hf_flag_user_title));
		TextView content = (TextView)view.findViewById(R.id.idtvFlagContent);
		content.setText(getString(R.string.hf_flag_user_content, selectedPhone));
		
		// bind click
		(view.findViewById(R.id.idtvSexualContent)).setOnClickListener(flagClickListener);
		(view.findViewById(R.id.idtvAbuseContent)).setOnClickListener(flagClickListener);
		(view.findViewById(R.id.idtvOther)).setOnClickListener(flagClickListener);
		(view.findViewById(R.id.idtvSpam)).setOnClickListener(flagClickListener);
		(view.findViewById(R.id.idtvViolentContent)).setOnClickListener(flagClickListener);
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}
	
}
