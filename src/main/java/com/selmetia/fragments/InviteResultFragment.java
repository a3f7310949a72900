package com.selmetia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmetia.R;

/**
 * Last page of the invite pager, shown once the invite request has been answered. Its label
 * id_invite_tv_Result is for the outcome message; the screen's Next button leaves.
 */
public class InviteResultFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_invite_step3, container, false);
	}
}
