/*
 * Restarts both nearby lists from page 0 when the action-bar loader is tapped while idle; taps
 * while the loader is playing are ignored.
 */
package com.selmetia.fragments;

import android.view.View;

class NearbyLoaderClickListener implements View.OnClickListener {
    final NearbyFragment fragment;
    NearbyLoaderClickListener(NearbyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.loaderView.isPlaying()) {
            fragment.loaderActive = true;
            fragment.refreshLoader();
            fragment.placePageNumber = 0;
            fragment.cityPageNumber = 0;
            fragment.loadNearby(true, true);
        }
    }
}
