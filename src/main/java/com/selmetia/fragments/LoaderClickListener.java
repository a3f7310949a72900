/*
 * Restarts both the profile request and the timeline request when the action-bar loader is tapped
 * while it is idle. The pending counter is zeroed before the two requests each add one, so the
 * count is exactly two afterwards.
 */
package com.selmetia.fragments;

import android.view.View;

class LoaderClickListener implements View.OnClickListener {
    private final NearbyProfileFragment nearbyProfileFragment;

    LoaderClickListener(NearbyProfileFragment nearbyProfileFragment) {
        this.nearbyProfileFragment = nearbyProfileFragment;
    }

    @Override
    public void onClick(View v) {
        if (!nearbyProfileFragment.loader.isPlaying()) {
            nearbyProfileFragment.loading = true;
            nearbyProfileFragment.updateLoader();
            // This reset comes after updateLoader and before the two loads, so any stale count
            // from earlier requests is discarded.
            nearbyProfileFragment.pendingCount = 0;

            nearbyProfileFragment.loadProfile();
            nearbyProfileFragment.loadTimeline();
        }
    }
}
