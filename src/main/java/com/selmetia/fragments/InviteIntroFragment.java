package com.selmetia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetia.R;

/**
 * First page of the invite pager: asks the user to invite friends. The screen's Next button moves
 * on to the contact selection, Skip leaves.
 */
public class InviteIntroFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setTextSize(20);
		text.setText(R.string.hf_invite_your_friends);
		return text;
	}
}
