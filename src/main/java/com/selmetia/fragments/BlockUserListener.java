/*
 * Positive-button handler for a block confirmation on ChatHistory. It marks eNumber blocked in the
 * CacheManager cache and sets user_block_status to 1 in the friend-profile table. It then calls
 * the fragment's loadChatThreads and blockUser.
 */
package com.selmetia.fragments;

import android.content.ContentValues;
import android.content.DialogInterface;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.util.Logger;
import com.selmetia.xmpp.CacheManager;

class BlockUserListener implements DialogInterface.OnClickListener {
	final ChatHistory frag;
	private final String eNumber;

	BlockUserListener(ChatHistory frag, String eNumber) {
		this.frag = frag;
		this.eNumber = eNumber;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// eNumber is used unchanged both here and as the database key, whereas
		// ConfirmActionListener strips the plus before its profile update.
		CacheManager.getInstance().setBlocked(eNumber, true);
		// update block status in db
		ContentValues cv = new ContentValues();
		cv.put("user_block_status",
				1);
		// updatedRows is the number of updated rows. 0 means no profile row matched eNumber.
		int updatedRows = HowfarDatabaseHelper.getInstance().updateByColumn(
				"tb_friend_profiles", cv,
				"user_profile_number", eNumber);
		Logger.logInfo("updated:" + updatedRows);
		frag.loadChatThreads();
		frag.blockUser(eNumber);

	}
}
