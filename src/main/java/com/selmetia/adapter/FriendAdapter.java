/*
 * Binds friends from a cursor into swipeable rows. newView inflates a row and caches its views in
 * a FriendViewHolder. bindView fills the name, presence icon, avatar and block label. Each bind
 * attaches new block, delete and report listeners that capture the row's number and block status,
 * and those listeners call FriendListener through the listener field.
 */
package com.selmetia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.network.AppConfig;
import com.daimajia.swipe.SwipeLayout;

public class FriendAdapter extends com.daimajia.swipe.adapters.SimpleCursorSwipeAdapter {

	/**
	 * Read by the three friend click listeners; when null, they only close the row.
	 */
	FriendListener listener;

	public FriendAdapter(Context context, int layout,Cursor c, FriendListener listener) {
		super(context, layout, c, new String[0], new int[0], 0);
		this.listener = listener;
		blockLabel = context.getString(R.string.hf_block);
		unblockLabel = context.getString(R.string.hf_unblock);
		deleteLabel = context.getString(R.string.hf_delete);
		reportLabel = context.getString(R.string.hf_report);
	}

	/**
	 * These initializers run before the constructor body, so the resource strings assigned there
	 * win.
	 */
	private String blockLabel = "";
	private String unblockLabel = "";
	private String deleteLabel = "";
	private String reportLabel = "";

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	// swipelayout 1.2.0's SimpleCursorSwipeAdapter leaves out this member of its interface.
	@Override
	public void closeAllItems() {
		closeAllExcept(null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// With empty from/to arrays the base maps no columns; this call leaves the filling to the
		// code below.
		super.bindView(view, context, cursor);
		
		FriendViewHolder viewHolder = (FriendViewHolder) view.getTag();

		// The number is the key passed to every swipe action and the last fallback for the name.
		String number = cursor.getString(cursor.getColumnIndex("contact_e_number"));		
		String name = cursor.getString(cursor.getColumnIndex("contact_name"));
		// Name fallback: contact_name, then user_name, then the number; e.g. an empty contact_name
		// with user_name "Ann" shows "Ann".
		if(name == null || name.length() == 0){
			name = cursor.getString(cursor.getColumnIndex("user_name"));
			if(name == null || name.length() == 0){
				name = number;
			}
		}
		
		String presence = cursor.getString(cursor.getColumnIndex("friend_presence"));
		viewHolder.name.setText(name);
		// The string "0" shows the offline icon; any other value shows the online icon.
		if(presence.equals("0")){
			viewHolder.presence.setImageResource(R.drawable.nearby_offline);
		}else{
			viewHolder.presence.setImageResource(R.drawable.nearby_online);
		}
		
		
		String avatar = cursor.getString(cursor.getColumnIndex("user_image"));
		
		// The placeholder is set explicitly so a recycled row does not keep another friend's
		// picture.
		if(avatar != null && avatar.length() > 0){
			String url = AppConfig.serverUrl + "/media/" + avatar;
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, viewHolder.avatar);			
		} else {
			viewHolder.avatar.setImageResource(R.drawable.dummy);
		}
		
		
		// 0 shows the block label; any other status shows unblock, the same test
		// FriendBlockClickListener applies.
		int blockStatus = cursor.getInt(cursor.getColumnIndex("user_block_status"));	
		updateBlockLabel(cursor, viewHolder, blockStatus);

		// New listeners on each bind, since each captures this row's number and status at
		// construction.
		bindSwipeActions(view, number, blockStatus);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflate row layout
		View v = LayoutInflater.from(context).inflate(R.layout.row_friend, null);
		
		SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
		// Rows start closed in PullOut mode, so the actions stay hidden until swiped.
		swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		swipeLayout.close(false);

		// Configure view holder
		FriendViewHolder holder = new FriendViewHolder();
		holder.avatar = (ImageView) v.findViewById(R.id.iv_fav_dp);
		holder.name = (TextView) v.findViewById(R.id.tv_name);
		holder.presence = (ImageView) v.findViewById(R.id.iv_presence);
		holder.blockLabel = (TextView) v.findViewById(R.id.idtvSwipeBlock);
		
		v.setTag(holder);

		return v;
	}

	private void updateBlockLabel(Cursor cursor, FriendViewHolder viewHolder, int blockStatus) {
		if(blockStatus == 0){
			viewHolder.blockLabel.setText(blockLabel);
		}else{
			viewHolder.blockLabel.setText(unblockLabel);
		}
	}

	/**
	 * Friend rows add a report action on top of the block and delete actions that chat rows have.
	 */
	private void bindSwipeActions(View view,final String userNumber, final int blockStatus) {

		TextView block = (TextView) view.findViewById(R.id.idtvSwipeBlock);
		block.setOnClickListener(new FriendBlockClickListener(this, view, blockStatus, userNumber));

		TextView delete = (TextView) view.findViewById(R.id.idtvSwipeDelete);
		delete.setOnClickListener(new FriendDeleteClickListener(this,view,userNumber));

		TextView report = (TextView) view.findViewById(R.id.idtvSwipeReport);
		report.setOnClickListener(new FriendReportClickListener(this, view, userNumber));
	}

	
	
}
