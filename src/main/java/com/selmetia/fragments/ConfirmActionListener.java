/*
 * Positive-button handler for FavouritesFragment's delete-or-block dialog, acting on the
 * fragment's selectedPhone. Removal drops the friend from the cache and sets friend_status to 0 in
 * the contact table. Blocking marks the cache, sets the profile block flag and calls blockUser to
 * send the server request. Both paths then reload the fragment's list and count.
 */
package com.selmetia.fragments;

import android.content.ContentValues;
import android.content.DialogInterface;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;
import com.selmetia.xmpp.CacheManager;

class ConfirmActionListener implements DialogInterface.OnClickListener {
	final FavouritesFragment frag;
	private final boolean isRemove;

	ConfirmActionListener(FavouritesFragment favouritesFragment,
			boolean isRemove) {
		frag = favouritesFragment;
		this.isRemove = isRemove;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ContentValues cv = new ContentValues();
		if (isRemove) {
			CacheManager.getInstance().removeFriend(frag.selectedPhone);
			cv.put("friend_status", 0);
			HowfarDatabaseHelper.getInstance().updateByColumn(
					"tb_contact_data", cv,
					"contact_e_number", frag.selectedPhone);

		} else {
			CacheManager.getInstance().setBlocked(frag.selectedPhone, true);
			// update block status
			cv.put("user_block_status", 1);
			// The profile lookup uses selectedPhone passed through Helpers.stripPlusPrefix, while
			// the removal branch matches selectedPhone unchanged.
			String phid = Helpers.stripPlusPrefix(frag.selectedPhone);
			int updatedRows = HowfarDatabaseHelper.getInstance().updateByColumn(
					"tb_friend_profiles", cv,
					"user_profile_number", phid);
			Logger.logInfo("updated:" + updatedRows);
			frag.blockUser(frag.selectedPhone);

		}
		frag.refreshFriendCount();
		
	}
}
