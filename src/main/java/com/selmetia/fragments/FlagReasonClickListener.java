/*
 * Handles a tap on one of the reason rows in FavouritesFragment's flag dialog. It closes the
 * dialog, maps the tapped view's id to a reason word and sends a flaguser request with that reason
 * for the fragment's selectedPhone.
 */
package com.selmetia.fragments;

import android.os.Bundle;
import android.view.View;

import com.selmetia.R;
import com.selmetia.network.ApiRequests;

class FlagReasonClickListener implements View.OnClickListener {
	final FavouritesFragment frag;

	FlagReasonClickListener(FavouritesFragment favouritesFragment) {
		frag = favouritesFragment;
	}

	@Override
	public void onClick(View v) {
		if (frag.dialog != null && frag.dialog.isShowing())
			frag.dialog.dismiss();
		int viewId = v.getId();
		// Any view id not listed below falls back to "other", the same as the Other row.
		String flagReason = "other";
		if (viewId == R.id.idtvSpam) {
			flagReason = "spam";
		} else if (viewId == R.id.idtvSexualContent) {
			flagReason = "sexualcontent";
		} else if (viewId == R.id.idtvViolentContent) {
			flagReason = "violentcontent";
		} else if (viewId == R.id.idtvOther) {
			flagReason = "other";
		} else if (viewId == R.id.idtvAbuseContent) {
			flagReason = "abusecontent";
		}

		// This writes the plus back into the fragment's selectedPhone, so later actions on that
		// fragment see the prefixed number too.
		if (!frag.selectedPhone.startsWith("+"))
			frag.selectedPhone = "+" + frag.selectedPhone;
		Bundle argBundle = new Bundle();
		argBundle.putString("reason", flagReason);
		argBundle.putString("api", "flaguser");
		argBundle.putString("postid", frag.selectedPhone);
		ApiRequests.sendAuthRequest(frag.getActivity(), argBundle, null, true);
	}

}
