/*
 * Binds chat threads from a cursor into swipeable list rows. newView inflates a row, closes its
 * swipe layout and caches the child views in a ChatThreadViewHolder kept as the view's tag.
 * bindView fills those views from the cursor's columns whenever a row is shown or recycled. Each
 * bind also attaches new block and delete click listeners that capture the row's number and block
 * status, and those listeners call ChatThreadListener through this adapter's listener field.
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
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.network.AppConfig;
import com.selmetia.util.TimeFormatter;
import com.daimajia.swipe.SwipeLayout;

public class ChatThreadAdapter extends com.daimajia.swipe.adapters.SimpleCursorSwipeAdapter {

	/**
	 * Package-visible so the row click listeners can read it; when null, a swipe action only
	 * closes the row.
	 */
	ChatThreadListener listener;

	public ChatThreadAdapter(Context context, int layout, Cursor c,ChatThreadListener listener) {
		super(context, layout, c, new String[0], new int[0], 0);
		this.listener = listener;
		blockLabel = context.getString(R.string.hf_block);
		unblockLabel = context.getString(R.string.hf_unblock);
		deleteLabel = context.getString(R.string.hf_delete);
	}

	/**
	 * These initializers run right after super(), before the constructor body, so the strings read
	 * from resources replace these empty defaults.
	 */
	private String blockLabel = "";
	private String unblockLabel = "";
	private String deleteLabel = "";

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe view id, so the base adapter finds each row's SwipeLayout
		// by this one id.
		return R.id.swipe;
	}

	// swipelayout 1.2.0's SimpleCursorSwipeAdapter leaves out this member of its interface.
	@Override
	public void closeAllItems() {
		closeAllExcept(null);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflate row layout
		View v = LayoutInflater.from(context).inflate(R.layout.row_chat_thread, null);
		
		SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
		// A new row starts closed, so no action buttons show until the user swipes.
		swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		swipeLayout.close(false);

		// Configure view holder
		ChatThreadViewHolder holder = new ChatThreadViewHolder();
		holder.avatar = (ImageView) v.findViewById(R.id.id_iv_UserImage);
		holder.name = (TextView) v.findViewById(R.id.tv_nav_chat_name);
		holder.lastMessage = (TextView) v.findViewById(R.id.tv_nav_chat_lastmessage);
		holder.time = (TextView) v.findViewById(R.id.tv_nav_chat_time);
		holder.msgCounter = (TextView) v.findViewById(R.id.tv_msgCounter);
		holder.blockLabel = (TextView) v.findViewById(R.id.idtvSwipeBlock);
		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The base constructor got empty from/to arrays, so the base does no column-to-view
		// mapping and all filling happens below.
		super.bindView(view, context, cursor);

		ChatThreadViewHolder viewHolder = (ChatThreadViewHolder) view.getTag();
		String userNumbers = cursor.getString(cursor.getColumnIndex("user_numbers"));
		String userNames = cursor.getString(cursor.getColumnIndex("user_names"));
		String lastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
		String avatar = cursor.getString(cursor.getColumnIndex("user_images"));
		String time = cursor.getString(cursor.getColumnIndex("updated_time"));
		time = TimeFormatter.relativeTime(time);

		// Name fallback chain: user_names, then user_name, then the number; e.g. an empty
		// user_names and a null user_name show the number.
		if(userNames == null || userNames.length() == 0){
			userNames =	cursor.getString(cursor.getColumnIndex("user_name"));
		}
		if(userNames == null || userNames.length() == 0){
			userNames =	userNumbers;
		}
		if(avatar == null || avatar.length() == 0){
			avatar =	cursor.getString(cursor.getColumnIndex("user_image"));
		}
		viewHolder.time.setText(time);
		viewHolder.lastMessage.setText(lastMessage);
		viewHolder.name.setText(userNames);

		// One unread-count query runs per bind, keyed by the thread id converted to a string.
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		int unreadMessages = HowfarDatabaseHelper.getInstance(context).countUnread(id+"");
		// A count of 0 hides the badge; e.g. 3 shows "3" and makes it visible again on a recycled
		// row.
		if(unreadMessages == 0){
			viewHolder.msgCounter.setVisibility(View.GONE);
		}else{
			viewHolder.msgCounter.setText(unreadMessages+"");
			viewHolder.msgCounter.setVisibility(View.VISIBLE);
		}

		if(avatar != null && avatar.length() > 0){
			String url = AppConfig.serverUrl + "/media/" + avatar;
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, viewHolder.avatar);			
		} else {
			// Setting the placeholder matters on recycled rows, which would otherwise keep the
			// previous thread's picture.
			viewHolder.avatar.setImageResource(R.drawable.dummy);
		}

		// 0 means not blocked and shows the block label; any other value shows unblock, the same
		// test ChatBlockClickListener uses.
		int blockStatus = cursor.getInt(cursor.getColumnIndex("user_block_status"));
		updateBlockLabel(cursor, viewHolder, blockStatus);

		// Listeners are rebuilt on every bind because they capture values at construction; a
		// recycled row would otherwise act on its previous thread.
		bindSwipeActions(view,userNumbers, blockStatus);
	}

	private void updateBlockLabel(Cursor cursor, ChatThreadViewHolder viewHolder, int blockStatus) {
		if(blockStatus == 0){
			viewHolder.blockLabel.setText(blockLabel);
		}else{
			viewHolder.blockLabel.setText(unblockLabel);
		}
	}

	private void bindSwipeActions(View view,final String userNumber, final int blockStatus) {

		TextView block = (TextView) view.findViewById(R.id.idtvSwipeBlock);
		block.setOnClickListener(new ChatBlockClickListener(this,view,blockStatus,userNumber));

		TextView delete = (TextView) view.findViewById(R.id.idtvSwipeDelete);
		delete.setOnClickListener(new ChatDeleteClickListener(this,view,userNumber));
	}
}
