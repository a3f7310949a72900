/*
 * Requests the next page of nearby users from the grid's scroll callbacks, reading the fragment's
 * loading and hasMore fields and updating lastLoadTime.
 */
package com.selmetia.fragments;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.selmetia.util.Logger;

/**
 * Loads more users when the list is scrolled to the bottom.
 */
class NearbyScrollListener implements OnScrollListener {
    final NearbyFilterFragment fragment;

    NearbyScrollListener(NearbyFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean reachedBottom = firstVisibleItem + visibleItemCount >= totalItemCount;
        Logger.logInfo("first:" + firstVisibleItem + "-visible:" + visibleItemCount + "-total:" + totalItemCount);
        // No load starts while one is running or while fewer than 20 items are shown. After a
        // short page, reloads are limited to one per 30 seconds: a scroll at 40000 ms after a load
        // at 5000 ms fires, one at 20000 ms does not.
        if (reachedBottom && !fragment.loading && totalItemCount >= 20) {
            Logger.logInfo("Reached Bottom");
            Logger.logInfo("first:" + firstVisibleItem + "-visible:" + visibleItemCount + "-total:" + totalItemCount);
            if (fragment.hasMore) {
                fragment.loadNearby();
            } else {
                long currentTime = System.currentTimeMillis();
                if (currentTime - fragment.lastLoadTime > 30000) {
                    fragment.lastLoadTime = currentTime;
                    fragment.loadNearby();
                }
            }

        }
    }
}
