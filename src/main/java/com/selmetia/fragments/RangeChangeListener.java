/*
 * Restarts the nearby query from page 0 whenever the range seek bar's selection changes, so the
 * new radii are sent with the first page.
 */
package com.selmetia.fragments;

import com.selmetia.widgets.RangeListener;
import com.selmetia.widgets.RangeSeekBar;

class RangeChangeListener implements RangeListener<Integer> {
	final NearbyFilterFragment fragment;

	RangeChangeListener(NearbyFilterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onRangeChanged(RangeSeekBar<?> rangeSeekBar, Integer _old,
			Integer _new) {
		fragment.page = 0;
		fragment.loadNearby();
	}
}
