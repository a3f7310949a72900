/*
 * Lets a tap on the action bar loader restart the query from page 0, ignored while the animation
 * plays, by setting loading and calling loadNearby.
 */
package com.selmetia.fragments;

import android.view.View;
import android.view.View.OnClickListener;

class NearbyFilterLoaderClickListener implements OnClickListener {
	
	final NearbyFilterFragment fragment;

	NearbyFilterLoaderClickListener(NearbyFilterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.loader.isPlaying()) {
			fragment.loading = true;
			fragment.refreshLoader();
			fragment.page = 0;
			fragment.loadNearby();
		}
	}

}
