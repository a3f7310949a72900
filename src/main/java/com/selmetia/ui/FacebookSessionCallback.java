/*
 * Reacts to changes in the Facebook session on the profile setup screen. When the session opens,
 * it loads the Facebook profile and relabels the connect button to invite friends. A failed login
 * clears the stored session.
 */
package com.selmetia.ui;

import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selmetia.R;
import com.selmetia.util.SessionUtil;

class FacebookSessionCallback implements Session.StatusCallback{
	
	final ProfileSetupScreen screen;
	
	FacebookSessionCallback(ProfileSetupScreen screen){
		this.screen = screen;
	}
	
	@Override
	public void call(Session session, SessionState state,
			Exception exception) {
			// All other states, including OPENED_TOKEN_UPDATED, are ignored, and the exception
			// argument is never read.
			if (state == SessionState.OPENED) {
				screen.loadFacebookProfile(session);
				
				((Button) screen.findViewById(R.id.idbtConnectFB)).setText(screen
						.getString(R.string.hf_invite_your_friends));
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				
				SessionUtil.clearSession();
			}
	}
}
