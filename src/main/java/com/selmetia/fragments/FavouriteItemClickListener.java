/*
 * Opens the chat screen for a tapped friend row. It moves the fragment's cursor to the tapped
 * position, reads contact_e_number and looks up the stored chat thread for it. If the number has
 * no thread, nothing opens.
 */
package com.selmetia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.ChatThread;
import com.selmetia.ui.ChatScreen;

class FavouriteItemClickListener implements AdapterView.OnItemClickListener {
	final FavouritesFragment frag;

	FavouriteItemClickListener(FavouritesFragment favouritesFragment) {
		frag = favouritesFragment;
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Relies on list positions matching the fragment's cursor, which is the one given to the
		// adapter after each reload.
		frag.cursor.moveToPosition(position);
		String eNumber = frag.cursor.getString(frag.cursor
				.getColumnIndex("contact_e_number"));
		HowfarDatabaseHelper db = HowfarDatabaseHelper
				.getInstance(frag.getActivity());
		ChatThread thread = db.getChatThread(eNumber);
		Bundle bundle = new Bundle();
		Intent chatIntent = new Intent(frag.getActivity(), ChatScreen.class);
		if (thread != null) {
			bundle.putSerializable(ChatScreen.extraThreadKey, thread);
			chatIntent.putExtras(bundle);

			frag.startActivity(chatIntent);
		}
		
	}
}
