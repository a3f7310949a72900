package com.selmetia.fragments;

import android.view.View;
import android.view.View.OnClickListener;

class LoaderClickListener2 implements OnClickListener {
	
	final NearbyFragment2 fragment;

	LoaderClickListener2(NearbyFragment2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Ignored while the loader animates. Otherwise reloads from page 0 with the current
		// filters.
		if (!fragment.loader.isPlaying()) {
			fragment.loading = true;
			fragment.refreshLoader();
			fragment.page = 0;
			fragment.loadNearby();
		}
	}

}
