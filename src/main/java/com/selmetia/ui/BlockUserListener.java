/*
 * Dialog click handler that dismisses the dialog and sends an authenticated "blockuser" API
 * request for the author of the selected post. The reply goes to the screen's flag response
 * listener.
 */
package com.selmetia.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.selmetia.network.ApiRequests;

class BlockUserListener implements android.content.DialogInterface.OnClickListener{
	final HomeScreen screen;
	
	BlockUserListener(HomeScreen screen){
		this.screen = screen;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Bundle data = new Bundle();
        data.putString("api", "blockuser");
        // selectedPost is read only when the button is pressed, so it must still be set at that
        // point.
        data.putString("friend", String.valueOf(screen.selectedPost.userId));
        ApiRequests.sendAuthRequest(screen, data, screen.flagResponseListener, true);
	}
}
