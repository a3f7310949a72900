/*
 * Shows chat threads in a swipeable list backed by a raw SQL cursor that joins chat_threads with
 * tb_friend_profiles, newest first. onCreateView calls setupList, which loads the cursor, builds
 * the adapter around it and asks the server for profiles of numbers the helper reports as not
 * synced. onResponse syncs those profiles and reloads the cursor. The adapter's delete, block and
 * unblock callbacks change local data and reload the list. Taps open ChatScreen with a ChatThread
 * copied from the tapped row, and the shared cursor field is closed in onDestroy.
 */
package com.selmetia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selmetia.R;
import com.selmetia.adapter.ChatThreadAdapter;
import com.selmetia.adapter.ChatThreadListener;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.model.ChatThread;
import com.selmetia.model.UserInfo;
import com.selmetia.network.ApiRequests;
import com.selmetia.ui.ChatScreen;
import com.selmetia.util.ProfileParser;
import com.selmetia.xmpp.CacheManager;

import org.json.JSONObject;

public class ChatHistory extends Fragment implements AdapterView.OnItemClickListener,ChatThreadListener,ApiResponseListener 
{

	ListView listView = null;
	/**
	 * Replaced by each loadChatThreads call, and onDestroy closes only the current one.
	 */
	Cursor cursor=null;
	ChatThreadAdapter adapter=null;
	
	public ChatHistory() 
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @SuppressWarnings("ucd") ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// The view is inflated without a parent, so layout params from the container are not
		// applied to the root.
		final View rootView = inflater.inflate(R.layout.frag_chathistory,null);
		listView = (ListView) rootView.findViewById(R.id.id_ch_lv_History);
		setupList();
		return rootView;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Uses getActivity instead of the argument. The host must be an ActionBarActivity, or the
		// cast throws ClassCastException.
		ActionBarActivity ahost = (ActionBarActivity) getActivity();
		ActionBar abar = ahost.getSupportActionBar();
		if (abar != null) {
			abar.setTitle(getString(R.string.ttl_chat_history));
		}
		
	}
	
	// Setup list to show cursor data.
		public void setupList() 
		{
			// Must run before the adapter is built, because the constructor takes the cursor
			// field. The adapter is still null here, so loadChatThreads skips changeCursor.
			loadChatThreads();
			adapter=new ChatThreadAdapter(getActivity().getApplicationContext(),R.layout.row_chat_thread, cursor,this);
			adapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			String numbers=HowfarDatabaseHelper.getInstance().getNonSyncedNumbers();
			
			// The request goes out only when the returned string is longer than two characters, so
			// a short or empty result makes no network call.
			if(numbers.length()>2)
				fetchUserInfo(numbers);
		}
		
	
		private void fetchUserInfo(String numbers)
	    {
			
			Bundle b = new Bundle();
	    	b.putString("api","userinfo");
	    	b.putString("phonenumbers",numbers);
	   
	    	// The reply comes back through onResponse, since this fragment is passed as the
	    	// listener.
	    	ApiRequests.sendContactsRequest(getActivity(), b, this, true);
	    }
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The list position is used directly as the cursor row, and the original position is
			// restored afterwards so the adapter's cursor is left where it was.
			int pos = cursor.getPosition();
			if(cursor.moveToPosition(position)){
				ChatThread thread=new ChatThread();
				thread.threadId = cursor.getString(cursor.getColumnIndex("_id"));
				thread.lastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
				thread.updatedTime = cursor.getString(cursor.getColumnIndex("updated_time"));
				thread.userNumber = cursor.getString(cursor.getColumnIndex("user_numbers"));
				thread.userName = cursor.getString(cursor.getColumnIndex("user_names"));
				thread.userImage = cursor.getString(cursor.getColumnIndex("user_images"));
				
				Bundle b=new Bundle();
				b.putSerializable(ChatScreen.extraThreadKey, thread);
				startActivity(new Intent(getActivity().getApplicationContext(),ChatScreen.class).putExtras(b));
			}
			cursor.moveToPosition(pos);	
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if(cursor!=null&&!cursor.isClosed())
				cursor.close();
		}

		@Override
		public void onResponse(String response) {
			// Responses arriving after the fragment is detached or being removed are dropped,
			// because the Toast and the reload need an attached activity.
			if(isAdded()&&!isRemoving()){
				try
				{
					JSONObject obj = new JSONObject(response);
					// optInt returns 0 when the key is absent, so a reply without errorCode is
					// treated as success.
					int errorCode   = obj.optInt("errorCode");

					if (errorCode == 0) {
						ProfileParser.syncProfiles(response);
						if(adapter!=null)
						{
							// The old cursor is closed before loadChatThreads replaces the field
							// and hands the new one to the adapter.
							if(cursor != null && !cursor.isClosed()){
								cursor.close();				 
							  
							}
							loadChatThreads();
						}
					} else {
						
						String errorDesc = obj.optString(
								"errorDescription");
						Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_SHORT)
								.show();
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onComplete() 
		{ }

		@Override
		public void delete(String number) 
		{
			// Removes the user's data locally, then requeries so the thread disappears from the
			// list.
			HowfarDatabaseHelper.getInstance().deleteUserData(number);
			loadChatThreads();
		}

		@Override
		public void unblock(String number) 
		{
			// The blocked flag is cleared in both the in-memory cache and the profile row, then
			// the list is reloaded and a friend request is sent again.
			CacheManager.getInstance().setBlocked(number,false);
			ContentValues cv = new ContentValues();
			cv.put("user_block_status", 0);
			HowfarDatabaseHelper.getInstance().updateByColumn("tb_friend_profiles", cv, "user_profile_number", number);
			loadChatThreads();
			addFriend(number);
		}
		
		private void addFriend(String friend) {

			String friendid = friend;
			// Numbers without a leading plus get one. For example, "123" becomes "+123" in the
			// request.
			if (!friendid.startsWith("+"))
				friendid = "+" + friendid;
			Bundle b = new Bundle();
			b.putString("api", "addfriend");
			b.putString("friendid", friendid);
			// A null listener means the server's reply is not handled.
			ApiRequests.sendAuthRequest(getActivity(), b, null,false);

		}
		
		/**
		 * Sends only the server-side block request and changes no local data.
		 */
		final void blockUser(String number)
		{
			String friendid = number;
			if (!friendid.startsWith("+"))
				friendid = "+" + friendid;
			
			Bundle b = new Bundle();
			b.putString("api", "blockuser");
			b.putString("friendid", friendid);
			ApiRequests.sendAuthRequest(getActivity(), b, null,false);
			
		}
		
		@Override
		public void block(final String number) 
		{
			UserInfo info=HowfarDatabaseHelper.getInstance().getProfile(number);
			AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
			b.setTitle(getString(R.string.hf_ttl_block_x, info.getName()));
			b.setMessage(getString(R.string.hf_msg_block_x, info.getName()));
			// Confirming hands the number and this fragment to BlockUserListener; cancelling goes
			// to DismissDialogListener.
			b.setPositiveButton(getString(R.string.hf_ok), new BlockUserListener(this,number));
			b.setNegativeButton(getString(R.string.hf_cancel), new DismissDialogListener(this));
			b.create().show();
		}
		
		final void loadChatThreads(){
			// The left join keeps threads that have no matching profile, with the profile columns
			// null. The profile _id is aliased to profileId so it does not clash with the thread's
			// _id.
			String query="select chat_threads._id,user_images,"+
					"user_numbers,user_names,last_message,updated_time,thread_type,"+
					"thread_seen,user_name,tb_friend_profiles._id as profileId,"+
					"user_profile_number,user_image,user_block_status from chat_threads "+
					"left join tb_friend_profiles on user_profile_number=user_numbers "+
					"ORDER BY updated_time DESC";
			
			cursor =HowfarDatabaseHelper.getInstance().rawQueryCursor(query);
			if(adapter!=null)
			 {
				// Swaps the new cursor into the adapter when one exists. During the first load
				// from setupList the adapter is still null, so this is skipped.
				adapter.changeCursor(cursor);
				adapter.notifyDataSetChanged();
			 }
		}
		
}
