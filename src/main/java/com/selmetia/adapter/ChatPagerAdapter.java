/*
 * Serves a caller-supplied list of fragments to a ViewPager, with each page position equal to the
 * list index. The list is kept by reference, not copied.
 */
package com.selmetia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ChatPagerAdapter extends FragmentPagerAdapter {

	ArrayList<Fragment> fragments = null;

	public ChatPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int pos) {
		return fragments.get(pos);

	}

	@Override
	public int getCount() {
		return fragments.size();

	}

}
