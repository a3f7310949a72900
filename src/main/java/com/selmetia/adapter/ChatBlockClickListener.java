package com.selmetia.adapter;

import android.view.View;

import com.selmetia.R;
import com.daimajia.swipe.SwipeLayout;

/**
 * Closes the row's swipe layout, then blocks if the status captured at bind time was 0 and unblocks
 * otherwise. With no listener set, nothing more happens.
 */
class ChatBlockClickListener implements View.OnClickListener {

	final ChatThreadAdapter adapter;
	private final View itemView;
	private final int blockStatus;
	private final String userNumber;

	ChatBlockClickListener(final ChatThreadAdapter adapter,final View itemView, final int  blockStatus, final String userNumber) {
		this.adapter = adapter;
		this.itemView = itemView;
		this.blockStatus = blockStatus;
		this.userNumber = userNumber;
	}

	@Override
	public void onClick(View v) {
		SwipeLayout layout = (SwipeLayout) itemView.findViewById(R.id.swipe);
		layout.close(false);
		if(adapter.listener != null){
			if(blockStatus == 0){
				adapter.listener.block(userNumber);
			}else{
				adapter.listener.unblock(userNumber);
			}
		}
	}
}
