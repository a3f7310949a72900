package com.selmetia.profile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.selmetia.AppTest;
import com.selmetia.R;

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
}
