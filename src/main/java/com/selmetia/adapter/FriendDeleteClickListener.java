package com.selmetia.adapter;

import android.view.View;

import com.selmetia.R;
import com.daimajia.swipe.SwipeLayout;

/**
 * Closes the row's swipe layout, then removes the friend with the number captured at bind time.
 * With no listener set, nothing more happens.
 */
class FriendDeleteClickListener implements View.OnClickListener {

	final FriendAdapter adapter;
	private final View itemView;
	private final String userNumber;

	FriendDeleteClickListener(final FriendAdapter adapter,final View itemView, final String userNumber) {
		this.adapter = adapter;
		this.itemView = itemView;
		this.userNumber = userNumber;
	}

	@Override
	public void onClick(View v) {
		SwipeLayout layout = (SwipeLayout) itemView.findViewById(R.id.swipe);
		layout.close(false);
		if (adapter.listener != null) {
			adapter.listener.deleteFriend(userNumber);
		}
	}
}
