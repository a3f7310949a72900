/*
 * Handles taps in ContactListFragment's list in one of two modes, chosen by the fragment's
 * selectAll flag. In select mode it toggles the check state the adapter keeps under the row view's
 * tag and keeps checkedCount in step, up to ten. Otherwise it opens the contact at the fragment's
 * cursor through openContact.
 */
package com.selmetia.fragments;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.selmetia.R;
import com.selmetia.util.Logger;

class ContactItemClickListener implements AdapterView.OnItemClickListener {
	final ContactListFragment frag;

	ContactItemClickListener(ContactListFragment contactListFragment) {
		frag = contactListFragment;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (frag.selectAll) {
			String key = view.getTag().toString();
			boolean isChecked = frag.adapter.checkedItems.get(key);
			if (isChecked) {
				frag.adapter.checkedCount--;
			} else {
				frag.adapter.checkedCount++;
			}
			// The count changes before the limit test. With 10 checked, checking an 11th raises it
			// to 11; this branch lowers it back to 10 and shows a toast, and the map is left as it
			// was. Unchecking only lowers the count, so it never lands here.
			if (frag.adapter.checkedCount > 10) {
				frag.adapter.checkedCount--;
				Toast.makeText(
						frag.getActivity(),
						frag.getString(R.string.hf_can_not_select_more_then_x),
						Toast.LENGTH_SHORT).show();
			} else {
				frag.adapter.checkedItems.put(key, !isChecked);
				frag.adapter.notifyDataSetChanged();
			}
		} else {
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			if (cursor != null) {
				// dataId identifies the contact rather than one number; openContact then handles
				// every number row that shares it.
				long dataId = frag.cursor.getLong(frag.cursor
						.getColumnIndex("data_contact_data_id"));
				Logger.logInfo("Clicked contact data id:"
						+ dataId
						+ ","
						+ frag.cursor.getString(frag.cursor
								.getColumnIndex("contact_name")));
				frag.openContact(dataId);
			}
		}

	}
}
