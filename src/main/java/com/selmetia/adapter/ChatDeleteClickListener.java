package com.selmetia.adapter;

import android.view.View;

import com.selmetia.R;
import com.daimajia.swipe.SwipeLayout;

/**
 * Closes the row's swipe layout, then deletes the thread of the number captured at bind time. With
 * no listener set, nothing more happens.
 */
class ChatDeleteClickListener implements View.OnClickListener {

	final ChatThreadAdapter adapter;
	private final View itemView;
	private final String userNumber;

	ChatDeleteClickListener(final ChatThreadAdapter adapter,final View itemView, final String userNumber) {
		this.adapter = adapter;
		this.itemView = itemView;
		this.userNumber = userNumber;
	}

	@Override
	public void onClick(View v) {
		SwipeLayout layout = (SwipeLayout) itemView.findViewById(R.id.swipe);
		layout.close(false);
		if(adapter.listener != null){
			adapter.listener.delete(userNumber);
		}
	}
}
