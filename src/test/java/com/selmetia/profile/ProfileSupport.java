package com.selmetia.profile;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.selmetia.AppTest;
import com.selmetia.R;
import com.selmetia.db.HowfarDatabaseHelper;

/** What the profile and nearby tests share. */
abstract class ProfileSupport extends AppTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The screen's topmost fragment, once it is of the type. */
	<T extends Fragment> T top(FragmentActivity activity, Class<T> type) throws Exception {
		waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container)));
		return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));
	}

	/** The number as an app user among the phone's contacts, with the friend_status. */
	void contact(String number, int friendStatus) {
		ContentValues c = new ContentValues();
		c.put("data_contact_id", 1);
		c.put("data_contact_data_id", 1);
		c.put("contact_number", number);
		c.put("contact_e_number", number);
		c.put("friend_status", friendStatus);
		c.put("friend_resource", "hafa");
		c.put("friend_presence", 0);
		c.put("contact_status", 1);
		c.put("data_contact_app_user", 1);
		HowfarDatabaseHelper.getInstance(context).insertRow("tb_contact_data", c);
	}
}
